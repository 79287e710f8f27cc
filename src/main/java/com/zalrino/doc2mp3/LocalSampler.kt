package com.zalrino.doc2mp3

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Speaks a short piece of text with a locally stored sherpa-onnx voice model,
 * playing the generated samples through an [AudioTrack] with media usage. The
 * last loaded model is kept for reuse until [release].
 */
class LocalSampler(private val app: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    @Volatile
    private var track: AudioTrack? = null
    private var job: Job? = null
    private var loaded: Pair<String, OfflineTts>? = null

    /**
     * Synthesises [text] with the local voice [id] and plays it, calling
     * [onEnd] on the worker thread once playback stops — which covers a
     * normal finish, a failure and a [stop] in the middle.
     */
    fun play(id: String, text: String, rate: Float, onEnd: () -> Unit) {
        // Cancels any earlier playback first, so only one job and one track are live at a time.
        stop()
        job = scope.launch {
            var t: AudioTrack? = null
            try {
                // Shares the lock with release(), so a model is never freed while it is
                // generating.
                val audio = synchronized(lock) {
                    val tts = loaded?.takeIf { it.first == id }?.second
                        ?: run {
                            // Only one model is kept; switching to another id frees the old one
                            // before loading.
                            loaded?.second?.release()
                            loaded = null
                            LocalModels.load(app, id).also { loaded = id to it }
                        }
                    tts.generate(text = text, sid = 0, speed = rate)
                }
                // Generation can't be interrupted under the lock, so a stop() during it only takes
                // effect here.
                ensureActive()
                val samples = audio.samples
                // Empty output plays nothing; the finally block still calls onEnd.
                if (samples.isEmpty()) return@launch
                val sampleRate = audio.sampleRate
                val minBuf = AudioTrack.getMinBufferSize(
                    sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
                // The buffer is at least 16 KiB even when the minimum size is smaller.
                t = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(maxOf(minBuf, 16 * 1024))
                    .build()
                track = t
                t.play()
                var offset = 0
                // stop() nulls track, so the loop ends after the chunk being written.
                while (offset < samples.size && track === t) {
                    // At most 8192 floats per blocking write, so a stop() is noticed between
                    // chunks.
                    val written = t.write(
                        samples, offset, minOf(8192, samples.size - offset),
                        AudioTrack.WRITE_BLOCKING)
                    // Zero or a negative error code ends writing; the drain wait below still runs.
                    if (written <= 0) break
                    offset += written
                }
                // Wait until every written frame has actually been played, or a
                // stop() swaps us out from under the loop.
                while (track === t && t.playbackHeadPosition < offset) {
                    delay(50)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancel isn't logged as a failure.
                throw e
            } catch (e: Throwable) {
                AppLog.e("model", "sample failed", e)
            } finally {
                t?.let {
                    runCatching { it.stop() }
                    it.release()
                }
                // A newer play() may already have set its own track; only clear ours.
                if (track === t) track = null
                onEnd()
            }
        }
    }

    /** Stops in-progress playback without tearing down the loaded model. */
    fun stop() {
        job?.cancel()
        job = null
        track?.let { runCatching { it.pause(); it.flush() } }
        track = null
    }

    /** Stops playback and frees the loaded model. */
    fun release() {
        stop()
        // Runs on the worker under the lock, so it waits for any generation in progress without
        // blocking the caller.
        scope.launch {
            synchronized(lock) {
                loaded?.second?.release()
                loaded = null
            }
        }
    }
}
