package com.zalrino.doc2mp3

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Downloadable on-device voice models. Each one is a zip holding the folder `<id>/` (the model
 * file and its espeak-ng-data), extracted to filesDir/models/<id>; the folder's model file is what
 * makes it installed.
 */
object LocalModels {

    /** [bytes] is the archive's size as listed, shown on the download button. */
    data class Model(val id: String, val title: String, val lang: String, val note: String, val bytes: Long)

    val catalog = listOf(
        Model("ar-yasin", "ياسين", "ar", "فصحى · راجل · من غير نت", 63_000_000L),
        Model("en-sam", "Sam", "en", "male · offline", 63_000_000L),
    )

    /** Returns null when the id is null or not in the catalog. */
    fun byId(id: String?) = catalog.firstOrNull { it.id == id }

    /** Download base; doc2mp3.endpoint replaces its scheme and host (see Cloud.endpoint). */
    private const val BASE = "https://models.doc2mp3.app/tts/"
    private const val MODEL_FILE = "model.onnx"

    private fun root(ctx: Context) = File(ctx.filesDir, "models")
    private fun dir(ctx: Context, id: String) = File(root(ctx), id)

    fun isInstalled(ctx: Context, id: String) = File(dir(ctx, id), MODEL_FILE).isFile

    // ── Downloads ────────────────────────────────────────────────────────────

    sealed class Dl {
        /** [total] is the server's length, else the listed size; [extracting] once all bytes are in. */
        data class Running(val done: Long, val total: Long, val extracting: Boolean) : Dl()
        data class Failed(val message: String) : Dl()
    }

    private val state = MutableStateFlow<Map<String, Dl>>(emptyMap())
    /** Per model id: a download in progress or the last failure. Installed and cancelled ids are absent. */
    val downloads: StateFlow<Map<String, Dl>> = state

    // App-wide, so a download goes on after the voice sheet closes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()

    private fun put(id: String, d: Dl?) = state.update { if (d == null) it - id else it + (id to d) }

    /** Downloads and extracts [m]; a second call while it runs does nothing. */
    fun download(ctx: Context, m: Model) {
        val app = ctx.applicationContext
        if (jobs[m.id]?.isActive == true) return
        put(m.id, Dl.Running(0, m.bytes, false))
        // Started lazily so the job is in [jobs] before it runs: a job that [cancel] (or a newer
        // download) replaced no longer touches the state.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val self = coroutineContext.job
            fun report(d: Dl?) { if (jobs[m.id] === self) put(m.id, d) }
            val root = root(app).apply { mkdirs() }
            // Unique names, so a cancelled job still unwinding never shares files with a new one.
            val stamp = System.nanoTime()
            val part = File(root, "${m.id}.$stamp.part")
            val tmp = File(root, "${m.id}.$stamp.tmp")
            val url = Cloud.endpoint(BASE + m.id + ".zip")
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 20_000
                c.readTimeout = 60_000
                val total = try {
                    if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode} ${c.responseMessage ?: ""}".trim())
                    val total = c.contentLengthLong.takeIf { it > 0 } ?: m.bytes
                    c.inputStream.use { ins ->
                        part.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = ins.read(buf)
                                if (n < 0) break
                                ensureActive()
                                out.write(buf, 0, n)
                                done += n
                                report(Dl.Running(done, total, false))
                            }
                            // A connection that ends early leaves a partial archive.
                            if (done < c.contentLengthLong) throw IOException("download ended at $done of $total bytes")
                        }
                    }
                    total
                } finally { c.disconnect() }
                report(Dl.Running(total, total, true))
                unzip(part, tmp)
                val folder = File(tmp, m.id)
                if (!File(folder, MODEL_FILE).isFile) throw IOException("archive has no ${m.id}/$MODEL_FILE")
                ensureActive()
                val dest = dir(app, m.id)
                dest.deleteRecursively()
                if (!folder.renameTo(dest)) throw IOException("cannot move the model into $dest")
                AppLog.i("download", "${m.id} installed (${part.length()} bytes)")
                report(null)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A cancelled job can still end in an I/O error; that is not a failure.
                if (jobs[m.id] !== self) return@launch
                AppLog.e("download", "${m.id} failed", e)
                AppLog.saveReport("download", "${m.id} from $url: $e")
                report(Dl.Failed(e.message ?: e.javaClass.simpleName))
            } finally {
                part.delete()
                tmp.deleteRecursively()
                jobs.remove(m.id, self)
            }
        }
        jobs[m.id] = job
        job.start()
    }

    /** Extracts every entry of [zip] below [to], refusing entries that point outside it. */
    private fun unzip(zip: File, to: File) {
        val base = to.apply { mkdirs() }.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                val f = File(to, e.name)
                if (!f.canonicalPath.startsWith(base)) throw IOException("bad entry ${e.name}")
                if (e.isDirectory) f.mkdirs()
                else { f.parentFile?.mkdirs(); f.outputStream().use { z.copyTo(it) } }
            }
        }
    }

    /** Stops the download of [id]; its row goes back to the download button. */
    fun cancel(id: String) {
        jobs.remove(id)?.cancel()
        put(id, null)
    }

    fun delete(ctx: Context, id: String) {
        cancel(id)
        dir(ctx, id).deleteRecursively()
        AppLog.i("download", "$id deleted")
    }

    // ── Synthesis ────────────────────────────────────────────────────────────

    /** Loads the installed model [id]; the caller releases it. */
    fun load(ctx: Context, id: String): OfflineTts {
        if (!isInstalled(ctx, id)) throw UserFacingException(ctx.getString(R.string.err_model_missing))
        val dir = dir(ctx, id)
        return OfflineTts(config = OfflineTtsConfig(model = OfflineTtsModelConfig(
            vits = OfflineTtsVitsModelConfig(model = File(dir, MODEL_FILE).path,
                dataDir = File(dir, "espeak-ng-data").path))))
    }

    /** Float samples in −1..1 to 16-bit PCM; out-of-range values are clipped. */
    fun toPcm16(samples: FloatArray): ShortArray =
        ShortArray(samples.size) { (samples[it].coerceIn(-1f, 1f) * 32767f).toInt().toShort() }
}
