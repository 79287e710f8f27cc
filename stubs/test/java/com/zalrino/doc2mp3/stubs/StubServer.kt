/*
 * Stand-in for the Azure and Google cloud TTS services and for the server the local voice models
 * download from: one HTTP server on 127.0.0.1. It answers the two synthesis requests as Cloud
 * sends them (speech from espeak-ng in the voice's language at the asked rate and pitch, MP3 from
 * lame) and serves each catalog model as a zip built from its entry: the model file naming the
 * espeak-ng voice plus that language's slice of Debian's espeak-ng-data, which the OfflineTts
 * stand-in speaks from. Stubs.install starts it and points doc2mp3.endpoint at it.
 */
package com.zalrino.doc2mp3.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalrino.doc2mp3.LocalModels
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

object StubServer {

    /** Starts the server answering to [key]; returns its port. Its threads are daemons. */
    fun start(key: String): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/cognitiveservices/v1") { x -> handle(x) { azure(x, key) } }
        server.createContext("/v1/text:synthesize") { x -> handle(x) { google(x, key) } }
        server.createContext("/tts/") { x -> handle(x) { model(x) } }
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        return server.address.port
    }

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private fun text(code: Int, msg: String) = Reply(code, "text/plain; charset=utf-8", msg.toByteArray())

    private fun handle(x: HttpExchange, answer: () -> Reply) {
        try {
            val r = try { answer() } catch (e: Exception) { text(500, e.toString()) }
            x.responseHeaders.add("Content-Type", r.type)
            x.sendResponseHeaders(r.code, r.body.size.toLong())
            // Sent in pieces; an archive at a pace its download can be watched at.
            x.responseBody.use { out ->
                for (i in r.body.indices step 16384) {
                    out.write(r.body, i, minOf(16384, r.body.size - i)); out.flush()
                    if (r.type == "application/zip") Thread.sleep(50)
                }
            }
        } finally { x.close() }
    }

    /** espeak-ng's voice for a locale tag such as "ar-EG" or "en-US". */
    private fun voiceOf(tag: String) = tag.substringBefore('-').lowercase()

    // Azure: SSML in (voice name, prosody rate and pitch in percent), MP3 out in the asked format.
    private fun azure(x: HttpExchange, key: String): Reply {
        if (x.requestMethod != "POST") return text(405, "POST only")
        if (x.requestHeaders.getFirst("Ocp-Apim-Subscription-Key") != key) return text(401, "Access denied due to invalid subscription key.")
        val ssml = x.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        val fmt = Regex("audio-(\\d+)khz-(\\d+)kbitrate-mono-mp3").matchEntire(x.requestHeaders.getFirst("X-Microsoft-OutputFormat") ?: "")
        val voice = Regex("<voice name=['\"]([a-z]{2,3})-[^'\"]+['\"]>").find(ssml)?.groupValues?.get(1)
        val rate = Regex("rate=['\"]([+-]?\\d+)%['\"]").find(ssml)?.groupValues?.get(1)?.toIntOrNull()
        val pitch = Regex("pitch=['\"]([+-]?\\d+)%['\"]").find(ssml)?.groupValues?.get(1)?.toIntOrNull()
        val said = ssml.replace(Regex("<[^>]*>"), "").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&").trim()
        if (x.requestHeaders.getFirst("Content-Type")?.startsWith("application/ssml+xml") != true ||
            !ssml.startsWith("<speak") || fmt == null || voice == null || rate == null || pitch == null || said.isEmpty())
            return text(400, "Unsupported SSML or output format")
        val (khz, kbps) = fmt.destructured
        return Reply(200, "audio/mpeg", Speech.mp3(said, voiceOf(voice), 1 + rate / 100f, 1 + pitch / 100f, kbps.toInt(), khz.toInt()))
    }

    // Google: the key in the query, JSON in, JSON out with the MP3 as base64 audioContent.
    private fun google(x: HttpExchange, key: String): Reply {
        if (x.requestMethod != "POST") return text(405, "POST only")
        val query = (x.requestURI.rawQuery ?: "").split('&')
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        if (query["key"] != key) return error(401, "UNAUTHENTICATED", "API key not valid. Please pass a valid API key.")
        val req = (try { JSONObject(x.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }) } catch (e: Exception) { null })
            ?: return error(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
        val said = req.optJSONObject("input")?.optString("text").orEmpty()
        val voice = req.optJSONObject("voice")
        val lang = voice?.optString("languageCode").orEmpty()
        val cfg = req.optJSONObject("audioConfig") ?: JSONObject()
        if (said.isBlank() || lang.isEmpty() || voice?.optString("name")?.startsWith(lang) != true || cfg.optString("audioEncoding") != "MP3")
            return error(400, "INVALID_ARGUMENT", "Request needs input.text, voice.languageCode/name and audioConfig.audioEncoding MP3.")
        val rate = cfg.optDouble("speakingRate", 1.0).toFloat()
        // Pitch is in semitones, ±20; espeak-ng's 0–99 gets 2.5 per semitone.
        val pitch = 1 + cfg.optDouble("pitch", 0.0).toFloat() / 20
        val mp3 = Speech.mp3(said, voiceOf(lang), rate, pitch, 32)
        return Reply(200, "application/json; charset=utf-8",
            JSONObject().put("audioContent", Base64.getEncoder().encodeToString(mp3)).toString().toByteArray())
    }

    private fun error(code: Int, status: String, msg: String) = Reply(code, "application/json; charset=utf-8",
        JSONObject().put("error", JSONObject().put("code", code).put("message", msg).put("status", status)).toString().toByteArray())

    // Models: GET /tts/<id>.zip, the archive LocalModels downloads.
    private fun model(x: HttpExchange): Reply {
        if (x.requestMethod != "GET") return text(405, "GET only")
        val m = LocalModels.byId(x.requestURI.path.removePrefix("/tts/").removeSuffix(".zip"))
            ?: return text(404, "Not Found")
        val data = espeakData()
        val files = listOf("phondata", "phonindex", "phontab", "intonations", "${m.lang}_dict").map { File(data, it) } +
            (File(data, "lang").walk().firstOrNull { it.isFile && it.name == m.lang } ?: return text(404, "no espeak-ng voice ${m.lang}"))
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { z ->
            z.putNextEntry(ZipEntry("${m.id}/model.onnx")); z.write("voice=${m.lang}\n".toByteArray()); z.closeEntry()
            for (f in files) {
                z.putNextEntry(ZipEntry("${m.id}/espeak-ng-data/" + f.relativeTo(data).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(z) }; z.closeEntry()
            }
        }
        return Reply(200, "application/zip", zip.toByteArray())
    }

    /** Debian's espeak-ng-data folder, as espeak-ng itself reports it ("Data at: ..."). */
    private fun espeakData(): File {
        val p = ProcessBuilder("espeak-ng", "--version").redirectErrorStream(true).start()
        val out = p.inputStream.use { String(it.readBytes()) }; p.waitFor()
        return File(out.substringAfter("Data at:").trim())
    }
}
