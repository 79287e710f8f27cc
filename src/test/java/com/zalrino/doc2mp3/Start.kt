package com.zalrino.doc2mp3

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val doc = System.getProperty("doc")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val activity = Host.launch(doc?.let { Host.view(it) }).get()
        val root = activity.window.decorView
        var last = ""
        var still = 0
        // Settled: the texts on screen unchanged for two seconds (30 s at most).
        Host.idleUntil {
            val now = Host.texts(root).joinToString("\n")
            still = if (now == last) still + 1 else 0
            last = now
            Thread.sleep(150)
            still >= 10
        }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("png") ?: "target/start.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen (${png.path}) ----\n$last")
    }
}
