/*
 * Describes a conversion as one of a closed set of states and publishes the current one through a
 * single process-wide StateFlow in the companion object. Writers call set, and readers collect
 * state, which starts as Idle and always holds the latest value.
 */
package com.zalrino.doc2mp3

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class ConversionState {
    object Idle : ConversionState()
    data class Running(
        val stage: String,
        val progress: Int,
        val detail: String = "",
        val preview: String = "",
        /** Title of the item currently being converted. */
        val title: String = "",
    ) : ConversionState()
    data class Done(
        val uri: Uri,
        val name: String,
        val seconds: Long,
        val location: String,
        val skipped: Int = 0,
        val title: String = name,
    ) : ConversionState()
    object Cancelled : ConversionState()
    data class Failed(val message: String, val logId: String? = null) : ConversionState()

    companion object {
        private val _state = MutableStateFlow<ConversionState>(Idle)
        val state: StateFlow<ConversionState> = _state

        /**
         * StateFlow drops a value equal to the current one, so setting an equal Running twice
         * notifies collectors once.
         */
        fun set(s: ConversionState) { _state.value = s }
    }
}
