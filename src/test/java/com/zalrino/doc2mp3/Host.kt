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
