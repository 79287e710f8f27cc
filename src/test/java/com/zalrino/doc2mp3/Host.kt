package com.zalrino.doc2mp3

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrino.doc2mp3.stubs.Stubs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Android's part for the tests and the start: the stand-ins installed, MainActivity launched as the system would. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Installs the stand-ins and launches MainActivity with [intent] (the launcher's when null). */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        Stubs.install(app)
        ConversionState.set(ConversionState.Idle)
        val i = (intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setClass(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /** ACTION_VIEW for [file], as a file manager sends it. */
    fun view(file: File): Intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeOf(file.name))

    fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "txt", "md" -> "text/plain"
        else -> "application/octet-stream"
    }

    /** Runs the main looper, letting background work go on, until [done] holds; false after [ms]. */
    fun idleUntil(ms: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The texts shown under [v], in order. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * Opens [doc] as a file manager would, taps Convert once the setup screen shows, and starts the
 * ConvertService the app asked for, as Android would ([before] runs just before the tap).
 * Returns the activity and the service.
 */
fun Host.convert(doc: File, before: () -> Unit = {}): Pair<MainActivity, org.robolectric.android.controller.ServiceController<ConvertService>> {
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    val a = launch(view(doc)).get()
    val convert = a.findViewById<View>(R.id.btnConvert)
    check(idleUntil { convert.isShown && convert.isEnabled }) { "no setup screen for $doc" }
    before()
    convert.performClick()
    val intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == ConvertService::class.java.name }
    return a to Robolectric.buildService(ConvertService::class.java, intent).create().startCommand(0, 1)
}

/** Opens a TXT of [text] as a file manager would and waits for the setup screen's finished analysis. */
fun Host.setup(text: String, name: String = "doc.txt"): MainActivity {
    val a = launch(view(Docs.txt(app.cacheDir, name, text))).get()
    check(idleUntil { a.vm.analysis.value.finished && a.findViewById<View>(R.id.btnConvert).isShown }) { "no setup screen" }
    return a
}

/** The dialog shown last (the voice sheet, the key dialog, its outcome). */
fun Host.dialog(): android.app.Dialog = checkNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())

/** The voice sheet's row titles under [list] (voice and model rows, as listed). */
fun Host.rowTitles(list: View): List<String> = (0 until (list as ViewGroup).childCount)
    .mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }

fun Host.row(list: View, title: String): View = (0 until (list as ViewGroup).childCount).map { list.getChildAt(it) }
    .first { it.findViewById<TextView>(R.id.title)?.text?.toString() == title }

/** Checks the chip tagged [tag] in the chip group [group] of the sheet [d]. */
fun Host.chip(d: android.app.Dialog, group: Int, tag: String) {
    val g = d.findViewById<ViewGroup>(group)
    (0 until g.childCount).map { g.getChildAt(it) as com.google.android.material.chip.Chip }.first { it.tag == tag }.isChecked = true
}

/**
 * Runs [block] with doc2mp3.endpoint pointing at a server on 127.0.0.1 whose every request gets
 * [reply] (status, headers, body) for the request's path+query and body; the endpoint is restored after.
 */
fun <T> Host.serving(reply: (String, ByteArray) -> Triple<Int, Map<String, String>, ByteArray>, block: () -> T): T {
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { x ->
        val (code, headers, body) = reply(x.requestURI.toString(), x.requestBody.readBytes())
        headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.use { it.write(body) }
    }
    server.start()
    val old = System.getProperty(Stubs.ENDPOINT)
    System.setProperty(Stubs.ENDPOINT, "http://127.0.0.1:${server.address.port}")
    try { return block() } finally { if (old == null) System.clearProperty(Stubs.ENDPOINT) else System.setProperty(Stubs.ENDPOINT, old); server.stop(0) }
}

/** The seconds and RMS of the MP3 at [uri] as `lame --decode` decodes it (16-bit mono or stereo WAV). */
fun Host.decodeMp3(uri: android.net.Uri): Pair<Double, Double> {
    val mp3 = File.createTempFile("out", ".mp3").apply { writeBytes(app.contentResolver.openInputStream(uri)!!.readBytes()) }
    val wav = File(mp3.path.removeSuffix(".mp3") + ".wav")
    check(ProcessBuilder("lame", "--quiet", "--decode", mp3.path, wav.path).start().waitFor() == 0) { "lame --decode failed" }
    val f = WavReader.readFormat(wav)
    var sum = 0.0; var n = 0L
    WavReader.stream(wav, f.rate) { s, c -> for (i in 0 until c) sum += s[i].toDouble() * s[i]; n += c }
    mp3.delete(); wav.delete()
    return n.toDouble() / f.rate to Math.sqrt(sum / n.coerceAtLeast(1))
}
