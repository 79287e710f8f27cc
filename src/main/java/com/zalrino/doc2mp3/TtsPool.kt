/*
 * Lazily binds one TextToSpeech per engine package and hands it to callers once its asynchronous
 * init reports a status, with early callers queued until then. Voice samples go to LocalSampler
 * for the local package, to CloudSampler for cloud packages, and otherwise to a pooled engine. The
 * onState callback of the latest sample acts as an identity token in sampleCb, so a late
 * completion from an older or stopped sample cannot clear the newer one.
 */
package com.zalrino.doc2mp3

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.widget.Toast
import java.util.Locale

/** Keeps one bound TextToSpeech per engine and plays
 *  short voice samples through them. */
class TtsPool(ctx: Context) {
    private val app = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /**
     * A null status means init is still pending, and waiting holds callbacks to run when it
     * finishes.
     */
    private class Entry { var tts: TextToSpeech? = null; var status: Int? = null; val waiting = mutableListOf<(TextToSpeech?) -> Unit>() }
    private val entries = HashMap<String, Entry>()

    fun with(pkg: String, cb: (TextToSpeech?) -> Unit) {
        val e = entries[pkg] ?: Entry().also { e ->
            e.tts = TextToSpeech(app, { s ->
                main.post {
                    e.status = s
                    // A failed engine is removed from the map, so the next with() for that package
                    // creates a fresh one, while current waiters receive null.
                    if (s != TextToSpeech.SUCCESS) { entries.remove(pkg); e.tts?.shutdown() }
                    val w = e.waiting.toList(); e.waiting.clear()
                    w.forEach { it(if (s == TextToSpeech.SUCCESS) e.tts else null) }
                }
            }, pkg)
            entries[pkg] = e
        }
        // Pending requests queue, a ready engine is handed over at once, and a failed status
        // yields null.
        when (e.status) {
            null -> e.waiting.add(cb)
            TextToSpeech.SUCCESS -> cb(e.tts)
            else -> cb(null)
        }
    }

    // --- voice-sample playback ---
    private var speaking: TextToSpeech? = null
    private var sampleCb: ((Boolean) -> Unit)? = null
    private val local = LocalSampler(app)
    private val cloud = CloudSampler(app)

    fun sample(pkg: String, voiceName: String?, lang: String, rate: Float, pitch: Float,
               text: String, onState: (Boolean) -> Unit) {
        // Stopping first reports false to any previous sample before this one's onState becomes
        // current.
        stopSample()
        sampleCb = onState
        onState(true)
        if (pkg == "doc2mp3.local") {
            if (voiceName == null) { finish(onState); return }
            local.play(voiceName, text, rate) { main.post { finish(onState) } }
            return
        }
        if (Cloud.isCloud(pkg)) {
            val voiceId = Cloud.voice(pkg, voiceName)?.id ?: Cloud.defaultVoice(pkg, lang).id
            cloud.play(pkg, voiceId, text, rate, pitch) { err ->
                main.post {
                    if (err != null) Toast.makeText(app, err, Toast.LENGTH_LONG).show()
                    finish(onState)
                }
            }
            return
        }
        // The engine may arrive after init, by which time another sample or stopSample may have
        // replaced sampleCb.
        with(pkg) { tts ->
            if (sampleCb !== onState) return@with       // superseded or stopped
            if (tts == null) { finish(onState); return@with }
            // Each sample has its own utterance id, so a stopped earlier sample's late callbacks
            // don't finish this one.
            val uid = "sample" + System.nanoTime()
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) { if (id == uid) main.post { finish(onState) } }
                @Deprecated("Deprecated in Java") override fun onError(id: String?) { if (id == uid) main.post { finish(onState) } }
                override fun onStop(id: String?, interrupted: Boolean) { if (id == uid) main.post { finish(onState) } }
            })
            // An exception from listing voices is treated as no matching voice.
            val voice: Voice? = voiceName?.let { n -> try { tts.voices?.firstOrNull { it.name == n } } catch (e: Exception) { null } }
            // Without a named voice, the locale is set first, and Voices.bestLocal may then
            // override it.
            if (voice != null) tts.voice = voice else { tts.language = Locale(lang); Voices.bestLocal(tts, lang)?.let { tts.voice = it } }
            tts.setSpeechRate(rate); tts.setPitch(pitch)
            speaking = tts
            // If speak is rejected, no progress callback follows, so the sample ends here.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), uid) != TextToSpeech.SUCCESS) finish(onState)
        }
    }

    private fun finish(cb: (Boolean) -> Unit) {
        // Shared state is cleared only if this callback is still current, but its owner is always
        // told playback ended.
        if (sampleCb === cb) { sampleCb = null; speaking = null }
        cb(false)
    }

    fun stopSample() {
        val cb = sampleCb
        sampleCb = null
        local.stop()
        cloud.stop()
        // Halts only the pooled engine; the samplers are stopped separately above.
        speaking?.stop(); speaking = null
        cb?.invoke(false)
    }

    fun shutdown() {
        stopSample()
        local.release()
        cloud.stop()
        // Pending entries are shut down too, and clearing the map makes later with() calls rebind.
        entries.values.forEach { it.tts?.shutdown() }
        entries.clear()
    }
}
