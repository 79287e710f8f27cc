/*
 * Runs one document-to-MP3 conversion at a time as a foreground service. onStartCommand rebuilds a
 * Request from the intent, starts the foreground notification and a partial wake lock, and
 * launches a coroutine that calls convert. convert extracts and cleans the text, then takes one of
 * three paths: an installed local model (convertLocal), a cloud voice (convertCloud), or the
 * system TextToSpeech engine, which writes each chunk to a WAV through synthChunk and trySynth and
 * re-encodes it with LameEncoder. Every path writes cache/work/out.mp3, reports progress through
 * update into ConversionState and a throttled notification, and returns a Done that is added to
 * History. Whether the run succeeds, fails or is cancelled, the finally block shuts down the
 * engine, deletes the work directory, releases the wake lock and stops the service.
 */
package com.zalrino.doc2mp3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

/**
 * Foreground service that converts a document to an MP3. Started non-sticky, so a killed
 * conversion is not restarted.
 */
class ConvertService : Service() {

    /**
     * Everything one conversion needs. It travels to the service as intent extras, so toIntent and
     * from must use the same keys.
     */
    data class Request(
        val input: File,
        val kind: TextExtractor.Kind,
        val title: String,
        val engine: String?,
        val voice: String?,
        val lang: String,
        val rate: Float,
        val pitch: Float,
        val kbps: Int,
        val preCleaned: Boolean = false,  // text is already cleaned; skip auto-clean
    ) {
        /**
         * Puts every field into an extra under a fixed key. input goes as its absolute path and
         * kind as its enum name, and from turns both back into objects.
         */
        fun toIntent(ctx: Context) = Intent(ctx, ConvertService::class.java)
            .putExtra("input", input.absolutePath).putExtra("kind", kind.name)
            .putExtra("title", title).putExtra("engine", engine).putExtra("voice", voice)
            .putExtra("lang", lang).putExtra("rate", rate).putExtra("pitch", pitch)
            .putExtra("kbps", kbps).putExtra("preCleaned", preCleaned)

        companion object {
            // Reverses toIntent. A missing input or kind throws, through !! and valueOf. Other
            // missing extras take defaults: title "audio", lang "auto", rate and pitch 1, 64 kbps,
            // not pre-cleaned. engine and voice stay null.
            fun from(i: Intent) = Request(
                File(i.getStringExtra("input")!!), TextExtractor.Kind.valueOf(i.getStringExtra("kind")!!),
                i.getStringExtra("title") ?: "audio", i.getStringExtra("engine"),
                i.getStringExtra("voice"), i.getStringExtra("lang") ?: "auto",
                i.getFloatExtra("rate", 1f), i.getFloatExtra("pitch", 1f),
                i.getIntExtra("kbps", 64), i.getBooleanExtra("preCleaned", false),
            )
        }
    }

    /**
     * SupervisorJob stops one failed child from cancelling the whole scope. Dispatchers.Default
     * runs the CPU-heavy encoding. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The single running conversion. New requests are ignored while it is active, and the cancel
     * action cancels it.
     */
    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The current system engine. createTts sets it so that the finally block and onDestroy can
     * shut it down even when convert throws partway.
     */
    private var tts: TextToSpeech? = null
    /**
     * Time of the last progress notification. update uses it to post at most about once a second.
     */
    private var lastNotify = 0L
    /**
     * Written only by synthChunk after a chunk had to be split. If no audio ever reached an
     * encoder, it becomes part of the final error.
     */
    @Volatile private var lastSynthError = ""
    /**
     * Title of the running conversion. update copies it into every Running state.
     */
    @Volatile private var title = ""

    /**
     * Per-utterance completion capture. Handles the callback variant that carries an error code
     * as well as the legacy onError, and only reacts to the expected utterance id.
     */
    private class Waiter : UtteranceProgressListener() {
        /**
         * Replaced on every expect call, so only one utterance can be awaited at a time.
         */
        @Volatile private var d: CompletableDeferred<Int>? = null
        @Volatile private var id: String? = null
        /**
         * Must be called before synthesizeToFile, so that a callback arriving quickly for the new
         * id already finds its deferred.
         */
        fun expect(id: String): CompletableDeferred<Int> {
            val deferred = CompletableDeferred<Int>()
            this.id = id; this.d = deferred
            return deferred
        }
        override fun onStart(utteranceId: String?) {}
        /**
         * Success completes with TextToSpeech.SUCCESS, which trySynth treats as done.
         */
        override fun onDone(utteranceId: String?) { if (utteranceId == id) d?.complete(TextToSpeech.SUCCESS) }
        /**
         * The legacy callback carries no code, so it reports TextToSpeech.ERROR and trySynth
         * handles it as an error code.
         */
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) { if (utteranceId == id) d?.complete(TextToSpeech.ERROR) }
        /**
         * Passes the engine's code through. complete has no effect once the deferred is already
         * completed, so only the first callback for an utterance counts.
         */
        override fun onError(utteranceId: String?, errorCode: Int) {
            if (utteranceId == id) d?.complete(errorCode)
        }
        /**
         * A stopped utterance completes with STOPPED, which trySynth reports as onStop rather than
         * as an engine error.
         */
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            if (utteranceId == id) d?.complete(STOPPED)
        }
    }

    /**
     * Handles the cancel action, which only cancels the running job, and conversion requests. A
     * request that arrives while a job is active is dropped, as is a null intent. Every branch
     * returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CANCEL) { job?.cancel(); return START_NOT_STICKY }
        // A second request during a conversion is not queued. It changes no state.
        if (job?.isActive == true || intent == null) return START_NOT_STICKY
        val req = Request.from(intent)
        // The channel has to exist before startForeground posts the first notification. Creating
        // an existing channel again is harmless.
        createChannel()
        // Progress -1 shows an indeterminate bar during extraction. The data-sync service type is
        // passed only from API 29 on, and 0 below that.
        ServiceCompat.startForeground(this, NOTIF_PROGRESS,
            progressNotification(getString(R.string.stage_extract), -1),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The partial wake lock keeps the CPU running with the screen off. The 6-hour timeout
        // (6*60*60*1000 ms) lets it lapse even if the finally block never runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "doc2mp3:convert")
            .apply { acquire(6 * 60 * 60 * 1000L) }

        // Each outcome sets exactly one final ConversionState: Done, Cancelled or Failed.
        job = scope.launch {
            AppLog.reset()
            title = req.title
            AppLog.i("start", "kind=${req.kind} preCleaned=${req.preCleaned} engine=${req.engine} " +
                "voice=${req.voice} lang=${req.lang} rate=${req.rate} kbps=${req.kbps} " +
                "inputBytes=${req.input.length()}")
            try {
                val done = convert(req)
                // The result is added to History first, then published as the state, then
                // announced by notification.
                History.add(this@ConvertService, History.Item(
                    done.uri, done.title, done.seconds, done.location, skipped = done.skipped))
                ConversionState.set(done)
                notifyDone(done)
                // A run that finished but skipped parts still saves a report, tagged "partial".
                if (done.skipped > 0) AppLog.saveReport("partial", "skipped ${done.skipped} parts")
            } catch (e: CancellationException) {
                AppLog.i("end", "cancelled"); ConversionState.set(ConversionState.Cancelled)
            } catch (e: UserFacingException) {
                AppLog.e("end", e.message.orEmpty(), e); fail(e.message ?: "خطأ", e.message ?: "")
            } catch (e: OutOfMemoryError) {
                AppLog.e("end", "OOM", e); fail(getString(R.string.err_memory), "OutOfMemoryError")
            } catch (e: Exception) {
                // Any other exception shows the generic message plus the exception's message. If
                // that message is null, the class name is shown instead.
                AppLog.e("end", "exception", e)
                fail("${getString(R.string.err_generic)}: ${e.message ?: e.javaClass.simpleName}",
                    e.toString())
            } finally {
                // Runs on every outcome. It frees the engine, the work directory with its WAV and
                // MP3 files, the wake lock and the progress notification before the service stops
                // itself.
                tts?.shutdown(); tts = null
                File(cacheDir, "work").deleteRecursively()
                // The isHeld check skips release when the 6-hour timeout already let the lock go,
                // since releasing an unheld lock throws.
                wakeLock?.let { if (it.isHeld) it.release() }
                ServiceCompat.stopForeground(this@ConvertService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Saves a report holding the technical detail. It then sets Failed with the user message plus
     * the report_sent line, and posts a result notification. Passing null for pi makes that
     * notification open the app.
     */
    private fun fail(msg: String, detail: String) {
        val report = AppLog.saveReport("failure", detail)
        ConversionState.set(ConversionState.Failed(msg + "\n" + getString(R.string.report_sent), report))
        notifyText(getString(R.string.notif_failed), msg, null)
    }

    /**
     * Does the common first half for every engine, then the system TextToSpeech path. Progress is
     * on a 0–1000 scale: extraction fills 0–150, speaking 150–990, and saving shows 995.
     */
    private suspend fun convert(req: Request): ConversionState.Done {
        update(getString(R.string.stage_extract), -1)
        // Page i of n maps into 0–150. For example, page 5 of 10 gives 5*150/10 = 75.
        val pages = TextExtractor.extract(this, req.input, req.kind) { i, n ->
            update(getString(R.string.stage_extract), i * 150 / n, "$i / $n")
        }
        // Extraction can take long, so a job cancelled during it stops here before any synthesis
        // starts.
        coroutineContext.ensureActive()

        val joined = pages.joinToString("\n\n")
        val text = if (req.preCleaned) joined else TextPrep.clean(joined)
        // Fewer than 20 letter characters counts as no text. Digits, spaces and symbols are not
        // counted.
        if (text.count { it.isLetter() } < 20) throw UserFacingException(getString(R.string.err_no_text))

        // An explicit "ar" or "en" wins. Any other value, such as the default "auto", is decided
        // by TextPrep.looksArabic on the cleaned text.
        val arabic = when (req.lang) { "ar" -> true; "en" -> false; else -> TextPrep.looksArabic(text) }
        val locale = if (arabic) Locale("ar") else Locale.US
        AppLog.i("text", "pages=${pages.size} chars=${text.length} arabic=$arabic locale=$locale")

        // The local and cloud paths take over here with the cleaned text. Only the system engine
        // needs the locale and voice work below.
        if (req.engine == "doc2mp3.local") return convertLocal(req, text)
        if (Cloud.isCloud(req.engine)) return convertCloud(req, text)
        update(getString(R.string.stage_engine), 150)
        // initTts leaves this engine in the tts field, so the finally block in onStartCommand
        // shuts it down.
        val engine = initTts(req.engine)
        AppLog.i("tts", "engine=${engine.defaultEngine} maxInput=${TextToSpeech.getMaxSpeechInputLength()} " +
            "langAvail=${engine.isLanguageAvailable(locale)}")

        // Resolve the voice and check that this language can be spoken before synthesizing.
        val preferred = req.voice?.let { id -> engine.voices?.firstOrNull { it.name == id } }
        // A requested voice that the engine does not list is only logged. The code then goes on as
        // if no voice had been chosen.
        if (req.voice != null && preferred == null) AppLog.i("tts", "requested voice ${req.voice} not found in engine")

        // With no chosen voice, check whether the language can be spoken at all. It counts as
        // missing only if the engine has no on-device voice for the language and, in addition, the
        // current voice is not installed, needs the network, or setLanguage returned less than
        // LANG_AVAILABLE.
        if (preferred == null) {
            val langResult = engine.setLanguage(locale)
            // Any exception while reading the current voice is treated as no voice. The feature
            // checks then see null.
            val v = try { engine.voice } catch (e: Exception) { null }
            val notInstalled = v?.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) == true
            val localCount = localVoices(engine, locale.language).size
            val missing = localCount == 0 && (notInstalled || (v?.isNetworkConnectionRequired == true)
                    || langResult < TextToSpeech.LANG_AVAILABLE)
            if (missing) {
                // Takes the first catalog model whose language code matches and that is installed
                // on the device.
                val model = LocalModels.catalog.firstOrNull {
                    it.lang == locale.language && LocalModels.isInstalled(this, it.id) }
                AppLog.i("tts", "no on-device ${locale.language} voice in ${engine.defaultEngine} " +
                    "(voice=${v?.let { describe(it) }}); fallback model=${model?.id}")
                if (model != null) {
                    // No system voice can speak this — use the installed local model instead.
                    tts?.shutdown(); tts = null
                    // The system engine is shut down because convertLocal does not use it. The
                    // request is rewritten so that convertLocal loads this model id.
                    return convertLocal(req.copy(engine = "doc2mp3.local", voice = model.id), text)
                }
                // The message names the language, through langName.
                throw UserFacingException(getString(R.string.err_no_voice, langName(locale.language)))
            }
        }
        // If setVoice rejects the chosen voice, the default voice for the locale is used instead.
        if (preferred != null) {
            val r = engine.setVoice(preferred)
            AppLog.i("tts", "setVoice(${describe(preferred)}) = $r")
            if (r != TextToSpeech.SUCCESS) applyDefaultVoice(engine, locale)
        } else applyDefaultVoice(engine, locale)

        // Rate and pitch are passed as given, where 1 is normal speed and pitch.
        engine.setSpeechRate(req.rate)
        engine.setPitch(req.pitch)

        // Derive the chunk size from the engine's reported limit so we never exceed it, capped at 500.
        val maxChunk = minOf(TextToSpeech.getMaxSpeechInputLength() - 100, 500)
        // The cap of 500 applies whenever the engine limit exceeds 600. With the common limit of
        // 4000, the size is min(3900, 500) = 500.
        val chunks = TextPrep.chunk(text, maxChunk)
        // An empty chunk list is reported the same way as a document without text.
        if (chunks.isEmpty()) throw UserFacingException(getString(R.string.err_no_text))
        AppLog.i("text", "chunks=${chunks.size} maxLen=$maxChunk")

        // The work directory is wiped and recreated, so files from an earlier run never mix into
        // this one.
        val workDir = File(cacheDir, "work").apply { deleteRecursively(); mkdirs() }
        val mp3 = File(workDir, "out.mp3")
        // One Waiter listens for every utterance of this run. Each trySynth call re-arms it with a
        // new id.
        val waiter = Waiter().also { engine.setOnUtteranceProgressListener(it) }
        // Created lazily from the first WAV, because the engine's output format is known only once
        // audio exists.
        var encoder: LameEncoder? = null
        var totalSamples = 0L
        var skipped = 0
        var okChunks = 0
        // True when no voice was requested or it was not found. In that case there is no chosen
        // voice to fall back from.
        var usedFallback = preferred == null   // already on a safe default
        try {
            FileOutputStream(mp3).buffered(65536).use { os ->
                chunks.forEachIndexed { i, chunk ->
                    coroutineContext.ensureActive()
                    // Chunk ids are c0, c1 and so on. Retries and split pieces add suffixes to
                    // these.
                    var result = synthChunk(engine, waiter, chunk, workDir, "c$i")
                    // The chosen voice synthesized nothing so far: switch to the default voice
                    // for the rest.
                    if (result.wavs.isEmpty() && okChunks == 0 && !usedFallback) {
                        AppLog.i("tts", "nothing synthesized yet with chosen voice; falling back to default voice")
                        usedFallback = true
                        applyDefaultVoice(engine, locale)
                        // The same chunk is retried under its own id with "b" appended, so late
                        // callbacks from the first attempt are ignored.
                        result = synthChunk(engine, waiter, chunk, workDir, "c${i}b")
                    }
                    // Nothing worked by the third chunk: TTS is unusable. Later failures are just
                    // skipped.
                    if (result.wavs.isEmpty() && okChunks == 0 && i >= 2) {
                        // If okChunks is still 0 at index 2, three chunks have produced nothing.
                        // The error then carries this chunk's last failure reason.
                        throw UserFacingException(getString(R.string.err_tts_failed) + "\n" + result.lastError)
                    }
                    skipped += result.skipped
                    // Each WAV is streamed into the encoder and then deleted at once, so WAV files
                    // do not pile up in the cache.
                    for (wav in result.wavs) {
                        okChunks++
                        val enc = encoder ?: run {
                            val fmt = WavReader.readFormat(wav); AppLog.i("audio", "first wav format=$fmt")
                            // The first WAV's format fixes the encoder's rate. Every WAV,
                            // including later ones, is streamed with enc.sampleRate, and the count
                            // it returns is added to totalSamples.
                            LameEncoder(fmt.rate, req.kbps).also { encoder = it } }
                        totalSamples += WavReader.stream(wav, enc.sampleRate) { b, l -> enc.encode(b, l, os) }
                        wav.delete()
                    }
                    // Seconds so far equal samples divided by rate. For example, 2,205,000 samples
                    // at 22050 Hz gives 100 s. The value stays 0 until an encoder exists.
                    val secs = encoder?.let { totalSamples / it.sampleRate } ?: 0L
                    // Finished chunks map into 150–990. With 10 chunks, after index 4 this is 150
                    // + 840*5/10 = 570.
                    val progress = 150 + 840 * (i + 1) / chunks.size
                    val detail = getString(R.string.stage_speak_detail, i + 1, chunks.size,
                        fmtDuration(secs))
                    // Preview the next part; the last part previews itself.
                    val shown = chunks.getOrNull(i + 1)?.take(180) ?: chunk.take(180)
                    update(getString(R.string.stage_speak), progress, detail, shown)
                }
                (encoder ?: throw UserFacingException(getString(R.string.err_tts_failed) + "\n" + lastSynthError)).flush(os)
            }
        } finally { encoder?.close() }

        // A run without an encoder has already thrown while flushing. So the encoder is flushed
        // and closed here, and mp3 holds the whole output.
        AppLog.i("done", "samples=$totalSamples okParts=$okChunks skipped=$skipped mp3Bytes=${mp3.length()}")
        update(getString(R.string.stage_save), 995)
        // Saving runs on the IO dispatcher. The pair it returns supplies the URI and location of
        // the Done.
        val resultItem = withContext(Dispatchers.IO) { saveMp3(mp3, req) }
        // The fallback divisor of 1 is never used, because a null encoder threw before this point.
        return ConversionState.Done(resultItem.first, req.title + ".mp3", totalSamples / (encoder?.sampleRate ?: 1),
            resultItem.second, skipped, title = req.title)
    }

    /** Set the language and pin a matching on-device voice, if the engine has one. */
    private fun applyDefaultVoice(engine: TextToSpeech, locale: Locale) {
        // Missing data or an unsupported language is fatal. Any other result lets the conversion
        // continue.
        val lr = engine.setLanguage(locale)
        AppLog.i("tts", "setLanguage($locale) = $lr, voice now=${engine.voice?.let { describe(it) }}")
        if (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED)
            throw UserFacingException(getString(R.string.err_lang_missing) + " (setLanguage=$lr)")
        // From the on-device voices, prefer one whose language and country both match the engine's
        // current voice, and otherwise take the first. setVoice is called only if that voice's
        // name differs from the current one.
        val local = localVoices(engine, locale.language)
        AppLog.i("tts", "local voices for ${locale.language}: ${local.take(8).joinToString(transform = VoiceName)}")
        (local.firstOrNull { it.locale.language == engine.voice?.locale?.language
            && it.locale.country == engine.voice?.locale?.country } ?: local.firstOrNull())
            ?.let { if (it.name != engine.voice?.name)
                AppLog.i("tts", "pinned local voice ${describe(it)} = ${engine.setVoice(it)}") }
    }

    /**
     * Read the book with a cloud service's voice. Each chunk's audio is appended straight into
     * the MP3.
     */
    private suspend fun convertCloud(req: Request, text: String): ConversionState.Done {
        // Cloud.hasKey is checked next, before any text is sent.
        val engine = req.engine!!
        update(getString(R.string.stage_engine), 150)
        if (!Cloud.hasKey(this, engine)) throw UserFacingException(getString(R.string.err_cloud_key))

        // "auto" is settled from the text, and any other value is used as given. The language only
        // matters when no requested voice is found.
        val language = if (req.lang == "auto") if (TextPrep.looksArabic(text)) "ar" else "en" else req.lang
        // A requested voice unknown to Cloud falls back to the engine's default voice for that
        // language.
        val voiceId = Cloud.voice(engine, req.voice)?.id ?: Cloud.defaultVoice(engine, language).id
        val chunks = TextPrep.chunk(text, Cloud.chunkSize(engine))
        if (chunks.isEmpty()) throw UserFacingException(getString(R.string.err_no_text))
        AppLog.i("cloud", "engine=$engine voice=$voiceId chunks=${chunks.size} chars=${text.length}")

        val workDir = File(cacheDir, "work").apply { deleteRecursively(); mkdirs() }
        val mp3 = File(workDir, "out.mp3")
        var seconds = 0.0
        var skipped = 0
        // Start time, used for the speed log after chunk index 2 and the final log line.
        val t0 = System.currentTimeMillis()

        // Each chunk's audio is appended to the same stream by Mp3.append. Its return values are
        // summed into seconds, which becomes the shown and stored duration.
        FileOutputStream(mp3).buffered(65536).use { os ->
            chunks.forEachIndexed { i, chunk ->
                update(getString(R.string.stage_speak),
                    150 + 840 * i / chunks.size,
                    getString(R.string.stage_speak_detail, i + 1, chunks.size,
                        fmtDuration(seconds.toLong())),
                    chunk.take(180))

                // Rate limits and network loss are expected: wait and retry.
                var attempts = 0
                // Records the first network failure of this chunk, so the three-minute limit
                // counts from then. Other error kinds do not reset it.
                var netSince = 0L
                // The loop ends on success, on a skipped chunk, or through an exception.
                // Cancellation is checked on every pass, including after each delay.
                retry@ while (true) {
                    coroutineContext.ensureActive()
                    try {
                        // The network call runs on the IO dispatcher rather than the Default one.
                        val audio = withContext(Dispatchers.IO) { synthCloudChunk(engine, voiceId, chunk, req) }
                        seconds += Mp3.append(audio, os)
                        break@retry
                    } catch (e: Cloud.CloudError) {
                        attempts++
                        AppLog.e("cloud", "c$i try $attempts ${e.kind}: ${e.message} | ${describeText(chunk)}")
                        when (e.kind) {
                            // A rejected key ends the whole conversion, because retrying cannot
                            // help.
                            Cloud.Kind.KEY ->
                                throw UserFacingException(getString(R.string.err_cloud_key_bad) + "\n${e.message}")
                            Cloud.Kind.BAD_TEXT -> { skipped++; break@retry }   // this piece of text is the problem
                            // The 16th limit error throws, so a single chunk waits at most 15
                            // times.
                            Cloud.Kind.LIMIT -> {
                                // Give up after 15 tries.
                                if (attempts > 15)
                                    throw UserFacingException(getString(R.string.err_cloud_limit) + "\n${e.message}")
                                update(getString(R.string.stage_speak), 150 + 840 * i / chunks.size,
                                    getString(R.string.cloud_waiting), chunk.take(180))
                                // Waits for the server's retry-after, capped at 60 s. Without one,
                                // it waits 5 s per attempt up to 30 s: attempt 3 waits 15 s, and
                                // attempt 6 and later wait 30 s.
                                delay((if (e.retryAfterSec > 0) e.retryAfterSec.coerceAtMost(60)
                                       else minOf(attempts * 5, 30)) * 1000L)
                            }
                            Cloud.Kind.NET -> {
                                if (netSince == 0L) netSince = System.currentTimeMillis()
                                // Give up after three minutes without network.
                                if (System.currentTimeMillis() - netSince > 3 * 60_000L)
                                    throw UserFacingException(getString(R.string.err_cloud_net) + "\n${e.message}")
                                update(getString(R.string.stage_speak), 150 + 840 * i / chunks.size,
                                    getString(R.string.cloud_no_net), chunk.take(180))
                                // Waits 3 s per attempt, capped at 20 s. attempts counts every
                                // error for this chunk, so earlier limit errors lengthen this
                                // wait.
                                delay(minOf(attempts * 3, 20) * 1000L)
                            }
                            else -> Unit   // other errors: immediate retry
                        }
                    }
                }

                // If there is no audio by index 2, the service is treated as unusable. Skipped
                // chunks count toward this.
                if (seconds == 0.0 && i >= 2) throw UserFacingException(getString(R.string.err_tts_failed))
                if (i == 2) {
                    val per = (System.currentTimeMillis() - t0) / 1000
                    AppLog.i("cloud", "speed: ${seconds.toLong()}s audio in ${per}s")
                }
            }
        }

        // If every chunk was skipped, for example all rejected as BAD_TEXT, the run fails instead
        // of saving an empty file.
        if (seconds == 0.0) throw UserFacingException(getString(R.string.err_tts_failed))
        AppLog.i("done", "cloud secs=${seconds.toLong()} skipped=$skipped mp3Bytes=${mp3.length()} " +
            "in ${(System.currentTimeMillis() - t0) / 1000}s")
        update(getString(R.string.stage_save), 995)
        val item = withContext(Dispatchers.IO) { saveCloudMp3(mp3, req) }
        return ConversionState.Done(item.first, req.title + ".mp3", seconds.toLong(), item.second,
            skipped, title = req.title)
    }

    /** On-device synthesis with an installed local model. */
    private suspend fun convertLocal(req: Request, text: String): ConversionState.Done {
        update(getString(R.string.stage_engine), 150)
        // This path needs a model id in voice. The fallback in convert fills it from the catalog.
        val id = req.voice ?: throw UserFacingException(getString(R.string.err_model_missing))
        // The model loads on the IO dispatcher. The outer finally releases it on every outcome.
        val tts = withContext(Dispatchers.IO) { LocalModels.load(this@ConvertService, id) }
        try {
            val chunks = TextPrep.chunk(text, 400)
            if (chunks.isEmpty()) throw UserFacingException(getString(R.string.err_no_text))
            AppLog.i("text", "local chunks=${chunks.size}")
            val workDir = File(cacheDir, "work").apply { deleteRecursively(); mkdirs() }
            val mp3 = File(workDir, "out.mp3")
            // The encoder's rate comes from the model, so unlike the system path the encoder
            // exists before any audio does.
            val encoder = LameEncoder(tts.sampleRate(), req.kbps)
            var totalSamples = 0L
            var skipped = 0
            val t0 = System.currentTimeMillis()
            try {
                FileOutputStream(mp3).buffered(65536).use { os ->
                    chunks.forEachIndexed { i, chunk ->
                        coroutineContext.ensureActive()
                        // Progress is shown before each chunk, so chunk 0 shows 150.
                        update(getString(R.string.stage_speak), 150 + 840 * i / chunks.size,
                            getString(R.string.stage_speak_detail, i + 1, chunks.size,
                                fmtDuration(totalSamples / encoder.sampleRate)), chunk.take(180))
                        // Any Throwable from generate only fails this chunk. Speaker id 0 is
                        // always used, and the rate is passed as speed.
                        val gen = try { tts.generate(chunk, sid = 0, speed = req.rate) } catch (t: Throwable) {
                            AppLog.e("local", "chunk $i failed | ${describeText(chunk)}", t); null
                        }
                        // An empty or failed result is skipped. If nothing has been encoded by
                        // index 2, the model is treated as unusable.
                        if (gen == null || gen.samples.isEmpty()) {
                            skipped++
                            if (totalSamples == 0L && i >= 2) throw UserFacingException(getString(R.string.err_tts_failed))
                        } else {
                            // The generated samples are converted with LocalModels.toPcm16 before
                            // encoding. The size of the result is what totalSamples counts.
                            val pcm = LocalModels.toPcm16(gen.samples)
                            encoder.encode(pcm, pcm.size, os)
                            totalSamples += pcm.size
                        }
                        if (i == 4)   // log a speed sample after the first chunks
                            AppLog.i("local", "speed: ${totalSamples / encoder.sampleRate}s audio " +
                                "in ${(System.currentTimeMillis() - t0) / 1000}s")
                    }
                    // Writes the encoder's remaining frames after the last chunk.
                    encoder.flush(os)
                }
            } finally { encoder.close() }
            // A run where every chunk was skipped fails here rather than saving an empty file.
            if (totalSamples == 0L) throw UserFacingException(getString(R.string.err_tts_failed))
            AppLog.i("done", "local samples=$totalSamples skipped=$skipped mp3Bytes=${mp3.length()} " +
                "in ${(System.currentTimeMillis() - t0) / 1000}s")
            update(getString(R.string.stage_save), 995)
            val item = withContext(Dispatchers.IO) { saveLocalMp3(mp3, req) }
            return ConversionState.Done(item.first, req.title + ".mp3", totalSamples / encoder.sampleRate,
                item.second, skipped, title = req.title)
        } finally { tts.release() }
    }

    // Characters outside letters, marks, numbers, whitespace and common punctuation (Arabic
    // punctuation ،؛؟ included). Reported in logs and stripped as a last resort.
    private val oddChars = Regex("[^\\p{L}\\p{M}\\p{N}\\s.,،؛;:!?؟'\"()\\-]")

    /**
     * Outcome of one chunk: the WAVs to encode in text order, the number of pieces skipped, and
     * the last failure reason, which is empty on full success.
     */
    private class ChunkResult(val wavs: List<File>, val skipped: Int, val lastError: String)

    /**
     * Synthesize one chunk to its own WAV. On failure retry once; if it still fails, split it and
     * skip only the pieces that keep failing.
     */
    private suspend fun synthChunk(engine: TextToSpeech, waiter: Waiter, chunk: String,
                                   dir: File, name: String): ChunkResult {
        val wav = File(dir, "$name.wav")
        // trySynth returns null on success, so this block runs only when the first attempt failed.
        trySynth(engine, waiter, chunk, wav, name)?.let { err ->
            AppLog.e("synth", "$name failed: $err | ${describeText(chunk)}")
            // One retry after a short pause.
            delay(500)
            val retryErr = trySynth(engine, waiter, chunk, wav, "${name}r")
                ?: return ChunkResult(listOf(wav), 0, "")
            AppLog.e("synth", "${name}r failed again: $retryErr")
            // Split into small pieces and skip only the ones that still fail.
            val pieces = TextPrep.chunk(chunk, 250).ifEmpty { listOf(chunk) }
            val wavs = mutableListOf<File>(); var skip = 0; var lastErr = retryErr
            pieces.forEachIndexed { j, piece ->
                coroutineContext.ensureActive()
                // Each piece gets its own file and id, for example c3_0 and c3_1, and wavs keeps
                // them in text order.
                val pw = File(dir, "${name}_$j.wav")
                var perr = trySynth(engine, waiter, piece, pw, "${name}_$j")
                // Last resort for a failing piece: drop the odd characters and try once more.
                if (perr != null) {
                    // Odd characters become spaces and runs of whitespace collapse. The stripped
                    // text is tried only if it still has a letter and differs from the piece,
                    // under an id with "s" appended and into the same file.
                    val stripped = piece.replace(oddChars, " ").replace(Regex("\\s+"), " ").trim()
                    if (stripped.any { it.isLetter() } && stripped != piece)
                        perr = trySynth(engine, waiter, stripped, pw, "${name}_${j}s")
                }
                if (perr == null) wavs += pw
                else {
                    skip++; lastErr = perr
                    AppLog.e("synth", "${name}_$j skipped: $perr | ${describeText(piece)}")
                }
            }
            AppLog.i("synth", "$name retry in ${pieces.size} pieces: ok=${wavs.size} skipped=$skip")
            // Only this split path updates lastSynthError, which is the message convert uses if no
            // encoder was ever created.
            lastSynthError = lastErr
            return ChunkResult(wavs, skip, lastErr)
        }
        return ChunkResult(listOf(wav), 0, "")
    }

    /**
     * Synthesize [text] to [wav]. Returns null on success, or a short reason on failure.
     * Completion is awaited with a timeout; a non-trivial file on timeout counts as success.
     */
    private suspend fun trySynth(engine: TextToSpeech, waiter: Waiter, text: String,
                                 wav: File, uid: String): String? {
        // The old file is removed so that leftover data cannot pass the size checks below.
        wav.delete()
        // The Waiter is armed before the request, so the callback for uid is matched.
        val deferred = waiter.expect(uid)
        val t0 = System.currentTimeMillis()
        val params = Bundle().apply { putString(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true") }
        val r = engine.synthesizeToFile(text, params, wav, uid)
        // A non-SUCCESS return means the request was not queued, so no callback will follow.
        if (r != TextToSpeech.SUCCESS) {
            return "synthesizeToFile returned ${AppLog.ttsError(r)}"
        }
        // Waits up to 120 s. A null result means no callback arrived.
        val code = withTimeoutOrNull(120_000) { deferred.await() }
        val took = System.currentTimeMillis() - t0
        return when {
            code == null -> {
                // On timeout the engine is stopped. A file over 1000 bytes is still used as
                // success, and anything smaller is a timeout failure.
                engine.stop()
                if (wav.length() > 1000) {
                    AppLog.i("synth", "$uid: no callback after ${took}ms but wav=${wav.length()}B, using it")
                    null
                } else "timeout after ${took}ms (wav=${wav.length()}B)"
            }
            // Error codes and STOPPED become a reason string that includes the file size for the
            // logs.
            code != TextToSpeech.SUCCESS -> {
                val why = if (code == STOPPED) "onStop" else AppLog.ttsError(code)
                "onError $why after ${took}ms (wav=${wav.length()}B)"
            }
            // Even after onDone, a file of 44 bytes or less counts as a failure.
            wav.length() <= 44 -> "onDone but wav is ${wav.length()}B"
            else -> null
        }
    }

    /** A short description of a chunk's content; lists its odd characters. */
    private fun describeText(s: String): String {
        // Lists up to 15 distinct odd characters, labelled by CodePointLabel, with the text length
        // and the first 80 characters on one line.
        val codes = oddChars.findAll(s).map(CodePointLabel).distinct().take(15).toList()
        return "len=${s.length} odd=$codes sample=\"${s.take(80).replace('\n', ' ')}\""
    }

    /**
     * Any code other than "ar" uses the lang_en_ar string.
     */
    private fun langName(lang: String) =
        if (lang == "ar") getString(R.string.lang_ar) else getString(R.string.lang_en_ar)

    /** On-device voices of [engine] for [lang]. */
    private fun localVoices(engine: TextToSpeech, lang: String): List<Voice> =
        Voices.local(engine, lang)

    /**
     * One-line voice summary for the logs: name, language tag, quality, network need and features.
     */
    private fun describe(v: Voice): String =
        "${v.name}/${v.locale.toLanguageTag()} q=${v.quality} net=${v.isNetworkConnectionRequired} " +
            "feat=${v.features?.joinToString(",")}"

    /**
     * Try the chosen engine; if it can't initialize, fall back to the device default engine
     * (null) once. Throws UserFacingException only if both fail.
     */
    private suspend fun initTts(enginePkg: String?): TextToSpeech {
        // The second value from createTts is the init status, which is null if init timed out.
        // Only SUCCESS accepts the engine.
        val (engine, status) = createTts(enginePkg)
        if (status == TextToSpeech.SUCCESS) return engine
        engine.shutdown()
        // If no package was given, the default engine was just tried, so it is not tried a second
        // time.
        if (enginePkg != null) {   // try the system default engine once
            val (fallback, fallbackStatus) = createTts(null)
            if (fallbackStatus == TextToSpeech.SUCCESS) return fallback
            fallback.shutdown()
        }
        // The error reports the first attempt's status.
        throw UserFacingException(getString(R.string.err_engine) + " (init=$status)")
    }

    /**
     * Builds the engine on the main thread through createTextToSpeech, which is handed d for the
     * init status. The engine is stored in tts before the wait, so it can still be shut down after
     * a timeout.
     */
    private suspend fun createTts(enginePkg: String?): Pair<TextToSpeech, Int?> {
        val d = CompletableDeferred<Int>()
        val t0 = System.currentTimeMillis()
        val engine = withContext(Dispatchers.Main) { createTextToSpeech(enginePkg, d) }
        tts = engine
        // Init gets 30 s. After that, the status is null.
        val status = withTimeoutOrNull(30_000) { d.await() }
        AppLog.i("tts", "init engine=$enginePkg status=$status in ${System.currentTimeMillis() - t0}ms")
        return engine to status
    }

    /**
     * Every call updates ConversionState. The notification is reposted only when more than a
     * second has passed, so frequent page and chunk updates do not flood the NotificationManager.
     */
    private fun update(stage: String, progress: Int, detail: String = "", preview: String = "") {
        ConversionState.set(ConversionState.Running(stage, progress, detail, preview, title))
        val now = System.currentTimeMillis()
        if (now - lastNotify > 1000) {
            lastNotify = now
            nm().notify(NOTIF_PROGRESS, progressNotification(
                if (detail.isEmpty()) stage else "$stage — $detail", progress))
        }
    }

    /**
     * Negative progress gives an indeterminate bar at 0. Fixed request code 1 with
     * FLAG_UPDATE_CURRENT keeps a single cancel PendingIntent, which every progress notification
     * reuses.
     */
    private fun progressNotification(text: String, progress: Int): Notification {
        val cancel = PendingIntent.getService(this, 1,
            Intent(this, ConvertService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif).setContentTitle(getString(R.string.notif_converting))
            .setContentText(text).setOnlyAlertOnce(true).setOngoing(true)
            .setContentIntent(openApp())
            .setProgress(1000, progress.coerceAtLeast(0), progress < 0)
            .addAction(0, getString(R.string.cancel), cancel).build()
    }

    /**
     * Tapping the notification opens the saved file as audio/mpeg, with read permission granted to
     * the viewer.
     */
    private fun notifyDone(d: ConversionState.Done) {
        val open = PendingIntent.getActivity(this, 2,
            Intent(Intent.ACTION_VIEW).setDataAndType(d.uri, "audio/mpeg")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notifyText(getString(R.string.notif_done), d.name + " • " + fmtDuration(d.seconds), open)
    }

    /**
     * Uses NOTIF_RESULT, not the progress id, so the notification survives when stopForeground
     * with STOP_FOREGROUND_REMOVE clears the progress one. Without pi, it opens the app.
     */
    private fun notifyText(title: String, text: String, pi: PendingIntent?) =
        nm().notify(NOTIF_RESULT, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true)
            .setContentIntent(pi ?: openApp()).build())

    /**
     * SINGLE_TOP reuses MainActivity if it is already on top, instead of stacking a new one.
     */
    private fun openApp() = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Low importance keeps the frequent progress updates silent.
     */
    private fun createChannel() = nm().createNotificationChannel(
        NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW))

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Cancelling the scope also cancels the job. tts is shut down here too, in case the service is
     * destroyed during a run.
     */
    override fun onDestroy() { scope.cancel(); tts?.shutdown(); super.onDestroy() }

    companion object {
        const val ACTION_CANCEL = "com.zalrino.doc2mp3.CANCEL"
        private const val CHANNEL = "convert"
        private const val NOTIF_PROGRESS = 1
        private const val NOTIF_RESULT = 2
        /**
         * The code Waiter.onStop reports, which trySynth labels onStop.
         */
        private const val STOPPED = -1000

        /**
         * Shows m:ss under an hour and h:mm:ss from an hour on. For example, 75 gives 1:15 and
         * 3725 gives 1:02:05.
         */
        fun fmtDuration(s: Long): String =
            if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
            else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }
}
