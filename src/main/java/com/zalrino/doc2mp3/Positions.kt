package com.zalrino.doc2mp3

import android.content.Context
import android.net.Uri

/** Remembers playback positions so listening can resume where it stopped. */
object Positions {
    private fun p(ctx: Context) = ctx.getSharedPreferences("positions", Context.MODE_PRIVATE)

    fun get(ctx: Context, uri: Uri): Long = p(ctx).getLong(uri.toString(), 0L)

    fun set(ctx: Context, id: String, ms: Long) {
        val e = p(ctx).edit()
        // Positions under 5 s are dropped, so a reset to 0 or a barely started item clears its
        // entry and get returns 0.
        if (ms < 5_000) e.remove(id) else e.putLong(id, ms)
        e.apply()
    }
}
