package com.zalrino.doc2mp3.ui

import android.content.Context
import com.zalrino.doc2mp3.R
import java.text.NumberFormat
import java.util.Locale

/** Shared number/time formatting for the Arabic UI (ar-EG locale, Eastern
 *  Arabic digits). */
object Fmt {
    private val ar = Locale("ar", "EG")
    /**
     * A new instance is made on every access. NumberFormat is not thread-safe, so no instance is
     * shared. Whole numbers show no decimals; a fraction such as a size of 4.7 MB keeps its own.
     */
    private val nf get() = NumberFormat.getNumberInstance(ar)

    fun n(v: Number): String = nf.format(v)

    /** Fixed 1-decimal number formatted in the Arabic locale, independent of
     *  the device locale. */
    fun dec1(v: Float): String =
        NumberFormat.getNumberInstance(ar).apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
        }.format(v)

    /** Clock-style time ("10:05", "1:00:30") built with Western digits and
     *  then converted to Eastern Arabic digits via [digits]. Negative input
     *  is treated as zero. */
    fun clock(totalSec: Long): String {
        val s = totalSec.coerceAtLeast(0)
        val h = s / 3600
        val m = (s / 60) % 60
        val sec = s % 60
        val western = if (h > 0)
            // Locale.US keeps the digits ASCII so digits() can map them, e.g. 3725 s gives
            // "1:02:05".
            String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else
            String.format(Locale.US, "%d:%02d", m, sec)
        return digits(western)
    }

    /** Map ASCII 0-9 → Eastern ٠-٩, leaving all other characters alone. */
    fun digits(s: String): String = buildString {
        // Shifts each ASCII digit into U+0660..U+0669, e.g. '7' becomes U+0667.
        for (ch in s) append(if (ch in '0'..'9') (ch + (0x0660 - '0'.code)) else ch)
    }


/** Precise, whole-minute document duration for the detail screen. */
fun duration(ctx: Context, totalSec: Long): String {
    // Adding 30 rounds to the nearest minute, so 89 s gives 1 and 29 s gives 0.
    val mins = (totalSec + 30) / 60
    return when {
        mins < 1 -> ctx.getString(R.string.dur_less_min)
        mins < 60 -> ctx.getString(R.string.dur_m, n(mins))
        else -> {
            val m = mins % 60
            if (m == 0L) ctx.getString(R.string.dur_h, n(mins / 60))
            else ctx.getString(R.string.dur_hm, n(mins / 60), n(m))
        }
    }
}

/** Rough estimate for subtitles ("about 45 min"):
 *  - under 1 min   → "less than a minute"
 *  - 1–9 min       → nearest whole minute ("about 7 min")
 *  - 10–59 min     → nearest 5 minutes ("about 45 min")
 *  - 1–3 hr        → nearest 10 minutes ("about 1 hr 30 min")
 *  - over 3 hr     → nearest whole hour ("about 4 hr")
 *  Keeps precision where it's meaningful, drops it where it would lie. */
fun about(ctx: Context, totalSec: Long): String {
    val mins = totalSec / 60.0
    if (mins < 1) return ctx.getString(R.string.dur_less_min)
    val body = when {
        mins < 10 -> ctx.getString(R.string.dur_m, n(Math.round(mins)))
        // Math.round rounds halves up, so 47.5 min gives 50.
        mins < 60 -> ctx.getString(R.string.dur_m, n((Math.round(mins / 5) * 5)))
        mins < 180 -> {
            val h = (mins / 60).toInt()
            // The remainder is rounded to tens. 115 min gives h = 1 and m = 60, which the 60 case
            // shows as 2 hr.
            val m = (Math.round((mins - h * 60) / 10) * 10).toInt()
            when (m) {
                0 -> ctx.getString(R.string.dur_h, n(h))
                60 -> ctx.getString(R.string.dur_h, n(h + 1))
                else -> ctx.getString(R.string.dur_hm, n(h), n(m))
            }
        }
        else -> ctx.getString(R.string.dur_h, n(Math.round(mins / 60)))
    }
    return ctx.getString(R.string.dur_about, body)
}
}
