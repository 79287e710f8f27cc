package com.zalrino.doc2mp3

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class Prefs(ctx: Context) {
    companion object {
        /**
         * Kept in this order; entries are read by position.
         */
        val KBPS = intArrayOf(64, 128, 32)
    }
    private val p = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Emits on every change of these settings. The listener is registered while the flow is
     * collected; the flow holds it, since the preferences keep listeners only weakly.
     */
    val changes: Flow<Unit> = callbackFlow {
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        p.registerOnSharedPreferenceChangeListener(l)
        awaitClose { p.unregisterOnSharedPreferenceChangeListener(l) }
    }

    /**
     * Null until a value is stored; setters persist asynchronously via apply().
     */
    var engine: String?
        get() = p.getString("engine", null)
        set(v) { p.edit().putString("engine", v).apply() }
    var voice: String?
        get() = p.getString("voice", null)
        set(v) { p.edit().putString("voice", v).apply() }

    /** Display name of the selected TTS voice. */
    var voiceTitle: String?
        get() = p.getString("voiceTitle", null)
        set(v) { p.edit().putString("voiceTitle", v).apply() }

    /** Language tag of the selected TTS voice. */
    var voiceLang: String?
        get() = p.getString("voiceLang", null)
        set(v) { p.edit().putString("voiceLang", v).apply() }

    /**
     * Defaults to 1.0 when never set.
     */
    var rate: Float
        get() = p.getFloat("rate", 1f)
        set(v) { p.edit().putFloat("rate", v).apply() }
    var pitch: Float
        get() = p.getFloat("pitch", 1f)
        set(v) { p.edit().putFloat("pitch", v).apply() }
    /**
     * Defaults to 0 when never set.
     */
    var quality: Int
        get() = p.getInt("quality", 0)
        set(v) { p.edit().putInt("quality", v).apply() }
    var lang: String
        get() = p.getString("lang", "auto") ?: "auto"
        set(v) { p.edit().putString("lang", v).apply() }
}
