/*
 * Cloud turns text into MP3 audio through Azure or Google Cloud text-to-speech, using a key the
 * user saved for each engine in shared preferences (Azure also needs a saved region). A caller
 * picks an engine id and one of that engine's fixed voices, then calls synth from a background
 * thread. For Azure the text is wrapped in SSML; for Google it goes into a JSON request. send
 * posts either one and returns the audio bytes. Any failure comes out as a CloudError whose Kind
 * userMessage maps to localized text.
 */
package com.zalrino.doc2mp3

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt
import org.json.JSONObject

/** Azure / Google Cloud neural TTS — OPTIONAL engines where the user's own key is the credential.
 *  Raw HTTPS with HttpURLConnection. */
object Cloud {

    /**
     * Engine ids, also used as prefixes for preference names such as "doc2mp3.azure.key".
     */
    const val AZURE = "doc2mp3.azure"
    const val GOOGLE = "doc2mp3.gcloud"

    /**
     * id is the provider's voice name sent in requests, and its first five characters are used as
     * the language code; lang is what defaultVoice matches against.
     */
    data class CVoice(val id: String, val title: String, val lang: String, val note: String)

    /** Curated Azure voice list. */
    val azureVoices = listOf(
        CVoice("ar-EG-SalmaNeural", "سلمى", "ar", "مصري · ست"),
        CVoice("ar-EG-ShakirNeural", "شاكر", "ar", "مصري · راجل"),
        CVoice("ar-SA-HamedNeural", "حامد", "ar", "سعودي · راجل"),
        CVoice("ar-SA-ZariyahNeural", "زارية", "ar", "سعودي · ست"),
        CVoice("ar-AE-HamdanNeural", "حمدان", "ar", "إماراتي · راجل"),
        CVoice("ar-AE-FatimaNeural", "فاطمة", "ar", "إماراتي · ست"),
        CVoice("ar-JO-TaimNeural", "تيم", "ar", "أردني · راجل"),
        CVoice("ar-JO-SanaNeural", "سناء", "ar", "أردني · ست"),
        CVoice("en-US-AndrewMultilingualNeural", "Andrew", "en", "US · male"),
        CVoice("en-US-AvaMultilingualNeural", "Ava", "en", "US · female"),
        CVoice("en-US-GuyNeural", "Guy", "en", "US · male"),
        CVoice("en-US-JennyNeural", "Jenny", "en", "US · female"),
        CVoice("en-GB-RyanNeural", "Ryan", "en", "UK · male"),
        CVoice("en-GB-SoniaNeural", "Sonia", "en", "UK · female"),
    )

    /** Google Cloud WaveNet and Standard voices. */
    val googleVoices = listOf(
        CVoice("ar-XA-Wavenet-B", "صوت عربي ١", "ar", "WaveNet · راجل"),
        CVoice("ar-XA-Wavenet-A", "صوت عربي ٢", "ar", "WaveNet · ست"),
        CVoice("ar-XA-Wavenet-C", "صوت عربي ٣", "ar", "WaveNet · راجل"),
        CVoice("ar-XA-Wavenet-D", "صوت عربي ٤", "ar", "WaveNet · ست"),
        CVoice("ar-XA-Standard-B", "صوت عربي ٥", "ar", "Standard · راجل"),
        CVoice("ar-XA-Standard-A", "صوت عربي ٦", "ar", "Standard · ست"),
        CVoice("en-US-Wavenet-D", "US 1", "en", "WaveNet · male"),
        CVoice("en-US-Wavenet-F", "US 2", "en", "WaveNet · female"),
        CVoice("en-GB-Wavenet-B", "UK 1", "en", "WaveNet · male"),
        CVoice("en-GB-Wavenet-A", "UK 2", "en", "WaveNet · female"),
    )

    /**
     * A null or unknown engine id gives false.
     */
    fun isCloud(engine: String?) = engine == AZURE || engine == GOOGLE

    /**
     * Any engine other than AZURE gets the Google list, so an unknown id is treated as Google.
     */
    fun voices(engine: String) = if (engine == AZURE) azureVoices else googleVoices

    /**
     * Returns null when id is null or not in the engine's list.
     */
    fun voice(engine: String, id: String?) = voices(engine).firstOrNull { it.id == id }

    /** First voice of the engine for the language, else the engine's first voice. */
    fun defaultVoice(engine: String, lang: String) =
        voices(engine).firstOrNull { it.lang == lang } ?: voices(engine).first()

    /** Max characters per request (engine-dependent). */
    fun chunkSize(engine: String) = if (engine == AZURE) 2500 else 1500

    // ── Keys (per-engine; Azure also needs a region) ─────────────────────────

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    /**
     * A missing preference reads as an empty string, which hasKey treats as no key.
     */
    fun key(ctx: Context, engine: String) = prefs(ctx).getString("$engine.key", "") ?: ""
    fun region(ctx: Context) = prefs(ctx).getString(AZURE + ".region", "") ?: ""
    /**
     * Google needs only a non-blank key; Azure also needs a non-blank region.
     */
    fun hasKey(ctx: Context, engine: String) =
        key(ctx, engine).isNotBlank() && (engine != AZURE || region(ctx).isNotBlank())

    /**
     * The inner apply is Kotlin's scope function and the outer apply() commits the editor
     * asynchronously. A null region leaves any stored region unchanged; " West Europe " is stored
     * as "westeurope".
     */
    fun setKey(ctx: Context, engine: String, key: String, region: String?) {
        prefs(ctx).edit().putString("$engine.key", key.trim()).apply {
            if (region != null) putString(AZURE + ".region", region.trim().lowercase().replace(" ", ""))
        }.apply()
    }

    // ── Errors ───────────────────────────────────────────────────────────────

    enum class Kind { KEY, LIMIT, BAD_TEXT, NET }

    /**
     * retryAfterSec is only filled for LIMIT errors, from the Retry-After header; otherwise it
     * stays 0.
     */
    class CloudError(val kind: Kind, message: String, val retryAfterSec: Int = 0) : IOException(message)

    /**
     * The raw detail (HTTP code plus the start of the body, or an exception string) follows the
     * localized line after a newline.
     */
    fun userMessage(ctx: Context, e: CloudError) = when (e.kind) {
        Kind.KEY -> ctx.getString(R.string.err_cloud_key_bad)
        Kind.LIMIT -> ctx.getString(R.string.err_cloud_limit)
        Kind.NET -> ctx.getString(R.string.err_cloud_net)
        Kind.BAD_TEXT -> ctx.getString(R.string.engine_failed)
    } + "\n" + (e.message ?: "")

    // ── Synthesis (HTTP — call from a background thread) ─────────────────────

    fun synth(ctx: Context, engine: String, voiceId: String, text: String, rate: Float, pitch: Float): ByteArray =
        if (engine == AZURE) azure(ctx, voiceId, text, rate, pitch) else google(ctx, voiceId, text, rate, pitch)

    private fun azure(ctx: Context, voiceId: String, text: String, rate: Float, pitch: Float): ByteArray {
        val region = region(ctx)
        // The stored region becomes the first label of the host name.
        val url = URL(endpoint("https://$region.tts.speech.microsoft.com/cognitiveservices/v1"))
        // Azure rate/pitch take relative percentages: 1.0 → 0%.
        val rPct = ((rate - 1f) * 100).roundToInt()
        // Rate swings at full scale and pitch at half: rate 1.5 gives "+50%", rate 0.8 gives
        // "-20%", pitch 1.2 gives "+10%".
        val pPct = ((pitch - 1f) * 50).roundToInt()
        // Relies on voice ids starting with a five-character locale, as every listed id does.
        val lang = voiceId.take(5)   // "ar-EG", "en-US", ...
        // Only the text is escaped, so characters such as < or & in the document cannot break the
        // SSML markup.
        val ssml = "<speak version='1.0' xml:lang='$lang'>" +
            "<voice name='$voiceId'><prosody rate='${sign(rPct)}%' pitch='${sign(pPct)}%'>${xml(text)}</prosody></voice></speak>"
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Ocp-Apim-Subscription-Key", key(ctx, AZURE))
            setRequestProperty("Content-Type", "application/ssml+xml")
            setRequestProperty("X-Microsoft-OutputFormat", "audio-24khz-48kbitrate-mono-mp3")
            setRequestProperty("User-Agent", "Doc2MP3")
        }
        // Azure replies with the MP3 body itself, so the parser passes the bytes through
        // unchanged.
        return send(conn, ssml.toByteArray(Charsets.UTF_8)) { it }
    }

    private fun google(ctx: Context, voiceId: String, text: String, rate: Float, pitch: Float): ByteArray {
        // The key is URL-encoded into the query, and endpoint is applied before it is appended, so
        // an override keeps the path and the "?key=" prefix.
        val url = URL(endpoint("https://texttospeech.googleapis.com/v1/text:synthesize?key=") +
            URLEncoder.encode(key(ctx, GOOGLE), "UTF-8"))
        val lang = voiceId.take(5)
        // speakingRate is clamped to 0.25–4, and pitch maps 1.0 to 0 at 20 per unit: pitch 1.5
        // gives 10, while pitch 3 gives 40, which is clamped to 20.
        val payload = JSONObject()
            .put("input", JSONObject().put("text", text))
            .put("voice", JSONObject().put("languageCode", lang).put("name", voiceId))
            .put("audioConfig", JSONObject().put("audioEncoding", "MP3")
                .put("speakingRate", rate.coerceIn(0.25f, 4f).toDouble())
                .put("pitch", ((pitch - 1f) * 20).coerceIn(-20f, 20f).toDouble()))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // Google returns JSON with the audio as base64 in audioContent, which is decoded to raw
        // MP3 bytes.
        return send(conn, payload.toString().toByteArray(Charsets.UTF_8)) {
            val b64 = JSONObject(String(it, Charsets.UTF_8)).getString("audioContent")
            Base64.decode(b64, Base64.DEFAULT)
        }
    }

    /**
     * This POST routine is shared by both engines. It sets timeouts, writes the body, maps failure
     * statuses to CloudError, passes a successful body to parse, and always disconnects.
     */
    private fun send(c: HttpURLConnection, body: ByteArray, parse: (ByteArray) -> ByteArray): ByteArray {
        c.connectTimeout = 20_000
        c.readTimeout = 60_000
        c.doOutput = true
        try {
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            if (code !in 200..299) {
                val err = c.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                // Only the first 300 characters are kept, and newlines are replaced, so the
                // message stays on one short line.
                val head = err.take(300)
                val msg = "HTTP $code ${head.replace('\n', ' ')}"
                throw when (code) {
                    401, 403 -> CloudError(Kind.KEY, msg)
                    // A 400 whose body mentions an API key is treated as a key problem; any other
                    // 400 is blamed on the input.
                    400 -> if (head.contains("API key", true) || head.contains("API_KEY", true))
                        CloudError(Kind.KEY, msg) else CloudError(Kind.BAD_TEXT, msg)
                    // Only a whole-number Retry-After in seconds is understood; a date form or a
                    // missing header gives 0.
                    429 -> CloudError(Kind.LIMIT, msg, c.getHeaderField("Retry-After")?.toIntOrNull() ?: 0)
                    else -> CloudError(Kind.NET, msg)
                }
            }
            val parsed = parse(c.inputStream.use { it.readBytes() })
            // A successful reply that carries no audio is treated as unusable input rather than a
            // network error.
            if (parsed.isEmpty()) throw CloudError(Kind.BAD_TEXT, "empty audio")
            return parsed
        } catch (e: CloudError) {
            throw e
        } catch (e: IOException) {
            throw CloudError(Kind.NET, e.toString())
        } finally {
            c.disconnect()
        }
    }

    /**
     * The JVM property doc2mp3.endpoint (unset on a device), e.g. "http://127.0.0.1:8080",
     * replaces the scheme and host of [url]; the path and query stay. LocalModels uses it too.
     */
    internal fun endpoint(url: String): String = System.getProperty("doc2mp3.endpoint")
        ?.let { it.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/', "") } ?: url

    /**
     * Non-negative values get an explicit plus, giving relative prosody values such as "+0%".
     */
    private fun sign(n: Int) = if (n >= 0) "+$n" else "$n"

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again.
     */
    private fun xml(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
