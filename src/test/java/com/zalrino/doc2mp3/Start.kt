package com.zalrino.doc2mp3

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrino.doc2mp3.stubs.Stubs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Android's part, played by Robolectric. Launches MainActivity as the launcher would
 * (or with ACTION_VIEW for the document given as -Ddoc=PATH), runs the main looper until the
 * screen settles, writes the window to target/start.png and prints the texts on screen.
 * Not part of the test run (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Stubs.install(app)
        val doc = System.getProperty("doc")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val intent = if (doc == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), mimeOf(doc.name))
        intent.setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        var last = ""
        var still = 0
        // Settled: the texts on screen unchanged for two seconds (20 s at most).
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts(root).joinToString("\n")
            still = if (now == last) still + 1 else 0
            last = now
            if (still >= 10) break
            Thread.sleep(200)
        }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("png") ?: "target/start.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen (${png.path}) ----\n$last")
    }

    private fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "txt", "md" -> "text/plain"
        else -> "application/octet-stream"
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
