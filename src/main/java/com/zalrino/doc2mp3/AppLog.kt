package com.zalrino.doc2mp3

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The log of the current run: every line also goes to logcat, and is kept in memory until
 * [reset] so that a report saved to [ErrorLog] carries what led up to it. Called from any thread.
 */
object AppLog {
    /** The oldest lines are dropped past this many, so a long failing run can't fill memory. */
    private const val MAX = 3000
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private lateinit var app: Context

    /** Called once by [App]; reports are written with the application context. */
    fun init(ctx: Context) { app = ctx.applicationContext }

    /** Starts a new run: the lines of the previous one are forgotten. */
    @Synchronized fun reset() = lines.clear()

    fun i(tag: String, msg: String) {
        Log.i("Doc2MP3/$tag", msg)
        add("I", tag, msg)
    }

    /** With [t], the line carries its stack trace. */
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e("Doc2MP3/$tag", msg, t)
        add("E", tag, if (t == null) msg else msg + "\n" + t.stackTraceToString().trimEnd())
    }

    @Synchronized private fun add(level: String, tag: String, msg: String) {
        lines.addLast("${time.format(Date())} $level $tag: $msg")
        if (lines.size > MAX) lines.removeFirst()
    }

    /**
     * Saves an [ErrorLog] entry of [kind] ("failure", "partial", "crash", "download") and returns
     * its id. The entry's error line is [detail]; its text is [detail], then the run's log lines.
     */
    fun saveReport(kind: String, detail: String): String {
        val log = synchronized(this) { lines.joinToString("\n") }
        return ErrorLog.add(app, kind, detail, detail + "\n\n" + log)
    }

    /** The name of a TextToSpeech error code, e.g. -3 gives "ERROR_SYNTHESIS"; unknown codes give the number. */
    fun ttsError(code: Int): String = when (code) {
        TextToSpeech.ERROR -> "ERROR"
        TextToSpeech.ERROR_SYNTHESIS -> "ERROR_SYNTHESIS"
        TextToSpeech.ERROR_SERVICE -> "ERROR_SERVICE"
        TextToSpeech.ERROR_OUTPUT -> "ERROR_OUTPUT"
        TextToSpeech.ERROR_NETWORK -> "ERROR_NETWORK"
        TextToSpeech.ERROR_NETWORK_TIMEOUT -> "ERROR_NETWORK_TIMEOUT"
        TextToSpeech.ERROR_INVALID_REQUEST -> "ERROR_INVALID_REQUEST"
        TextToSpeech.ERROR_NOT_INSTALLED_YET -> "ERROR_NOT_INSTALLED_YET"
        else -> code.toString()
    }
}
