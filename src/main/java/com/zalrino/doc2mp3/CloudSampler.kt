/*
 * Turns up to 300 characters of text into speech through Cloud.synth on the IO dispatcher, writes
 * the bytes to a cache file and plays them with a MediaPlayer on the main thread. Every call to
 * play first calls stop, which cancels the previous job and releases the previous player, so the
 * shared job and player fields track a single sample. onEnd gets null when the clip finishes or is
 * cancelled, and a user-facing message when synthesis or playback fails.
 */
package com.zalrino.doc2mp3

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Plays a short voice sample via the cloud engine (engine/voice/rate/tone are all passed in). */
class CloudSampler(private val app: Context) {
    /**
     * SupervisorJob keeps one failed sample launch from cancelling the scope, so later play calls
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var job: Job? = null

    fun play(engine: String, voice: String, text: String, rate: Float, pitch: Float,
             onEnd: (error: String?) -> Unit) {
        stop()
        job = scope.launch {
            // The file name is fixed, so each new sample overwrites the previous clip.
            val file = File(app.cacheDir, "cloud_sample.mp3")
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A 1,000-character text sends only its first 300 characters.
                    Cloud.synth(app, engine, voice, text.take(300), rate, pitch)
                }
                file.writeBytes(bytes)
                // Play by path and prepare synchronously; wait until the clip ends or errors.
                val done = CompletableDeferred<Unit>()
                // Held in player at once, so a source or prepare failure still releases it below.
                val mp = MediaPlayer().also { player = it }
                mp.setDataSource(file.path)
                mp.setOnCompletionListener { done.complete(Unit) }
                // Returning true marks the error as handled, and completing done lets the await
                // below resume.
                mp.setOnErrorListener { _, _, _ -> done.complete(Unit); true }
                mp.prepare()
                mp.start()
                // The finally block releases the player even when stop cancels the job during
                // await.
                try { done.await() } finally {
                    mp.release()
                    // The identity check clears the field only if it still holds this instance.
                    if (player === mp) player = null
                }
                onEnd(null)
            } catch (e: CancellationException) {
                onEnd(null)
                throw e
            } catch (e: Cloud.CloudError) {
                AppLog.e("cloud", "sample ${e.kind}: ${e.message}")
                onEnd(Cloud.userMessage(app, e))
            } catch (e: Exception) {
                // This releases a player left behind when setDataSource or prepare threw.
                player?.release(); player = null
                AppLog.e("cloud", "sample failed", e)
                onEnd(app.getString(R.string.engine_failed))
            }
        }
    }

    /**
     * Runs harmlessly when nothing is playing, and runCatching swallows a stop failure so release
     * still runs.
     */
    fun stop() {
        job?.cancel(); job = null
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
    }
}
