package com.zalrino.doc2mp3

import android.speech.tts.TextToSpeech
import androidx.core.view.isVisible
import com.zalrino.doc2mp3.databinding.ScreenSetupBinding

internal class MainActivityRefreshVoiceCard1(
    private val lang: String,
    private val b: ScreenSetupBinding,
    private val activity: MainActivity,
) : (TextToSpeech?) -> Unit {
    override fun invoke(e: TextToSpeech?) {
        // A null engine counts as having no voices.
        val noVoices = when {
            e == null -> true
            else -> Voices.local(e, lang).isEmpty()
        }
        b.voiceWarn.text = activity.getString(
            if (e == null) R.string.engine_failed else R.string.no_arabic_voice)
        // && binds tighter than ||, so an engine failure always shows the warning, but missing
        // voices warn only for "ar".
        b.voiceWarn.isVisible = noVoices && lang == "ar" || e == null
    }
}
