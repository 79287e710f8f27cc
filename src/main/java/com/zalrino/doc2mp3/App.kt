package com.zalrino.doc2mp3

import android.app.Application

/** Sets up [AppLog] and records every uncaught exception as a "crash" report. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            // The report is best effort: whatever happens here, the previous handler still gets
            // the exception and ends the process as it would have.
            try { AppLog.saveReport("crash", e.stackTraceToString()) } catch (t: Throwable) {}
            previous?.uncaughtException(thread, e)
        }
    }
}
