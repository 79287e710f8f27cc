package com.zalrino.doc2mp3

import java.text.Normalizer

/** Cross-engine Arabic text cleaning. Every engine gets the same cleaned text:
 *  URLs, weird line breaks and document debris removed; text split into
 *  sentence-based chunks (feeding the synthesiser the whole page at once hurts pronunciation). */
object TextPrep {
    /** Format controls that TTS can read aloud as junk:
     *  BOM, bidi marks, zero-width spaces, soft hyphen. */
    private val invisible = Regex("[\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF\\u00AD]")
    /** Word broken across lines by PDF/Word conversion: "الحكو-\nمة" → "الحكومة". */
    private val hyphenBreak = Regex("(\\p{L})-\\n(\\p{L})")
    /**
     * Drops a line holding only 1 to 4 Western or Arabic-Indic digits, optionally framed by
     * dashes, e.g. "- 12 -" or "١٢". A lone four-digit number in the body is dropped too.
     */
    private val pageNumberLine = Regex("^\\s*[-\u2013\u2014]?\\s*[0-9\u0660-\u0669]{1,4}\\s*[-\u2013\u2014]?\\s*$")
    private val spaces = Regex("[ \\t\\u00A0\\u2000-\\u200A]+")
    /**
     * Checked against the last output character only. Closing quotes and brackets count, so a
     * quoted sentence still ends its line.
     */
    private val sentenceEnd = Regex("[.!?\u061f:;\u061b\u2026\"\u201d\u00bb)]$")
    private val urls = Regex("https?://\\S+")

    fun clean(raw: String): String {
        var t = Normalizer.normalize(raw, Normalizer.Form.NFKC)
            .replace("\u0640", "")            // kashida
            .replace("\u0627\u0627\u0644\u0644\u0647", "\u0627\u0644\u0644\u0647")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        // strip invisible format controls (BOM, bidi marks, zero-width) and URLs —
        // engines read these literally
        t = invisible.replace(t, "")
        // A space rather than nothing, so the words on either side of a URL stay apart.
        t = urls.replace(t, " ")
        // Must run after CR/CRLF become "\n" and before the line split, or Windows breaks would
        // escape it.
        t = hyphenBreak.replace(t, "$1$2")

        // lines: drop page-number-only and squashed-blank-line runs
        val out = StringBuilder()
        for (rawLine in t.split('\n')) {
            val line = spaces.replace(rawLine, " ").trim()
            if (line.isEmpty()) {
                // A run of blank lines collapses to at most one newline, and leading blanks add
                // nothing.
                if (out.isNotEmpty() && !out.endsWith("\n")) out.append('\n')
                continue
            }
            if (pageNumberLine.matches(line)) continue
            if (out.isNotEmpty() && !out.endsWith("\n")) {
                // join soft-wrapped prose with a space, but keep sentence ends as breaks
                val last = out.takeLast(1)
                out.append(if (sentenceEnd.containsMatchIn(last)) '\n' else ' ')
            }
            out.append(line)
        }
        t = out.toString()
        return t.trim()
    }

    fun looksArabic(text: String): Boolean {
        // Only the first 20,000 chars are counted. A tie, including text with no letters at all,
        // counts as Arabic.
        val sample = text.take(20_000)
        val ar = sample.count { it in '\u0600'..'\u06FF' || it in '\u0750'..'\u077F' }
        val lat = sample.count { it in 'a'..'z' || it in 'A'..'Z' }
        return ar >= lat
    }

    /** Split into engine-friendly chunks of at most [max] chars on sentence boundaries. */
    fun chunk(text: String, max: Int): List<String> {
        val sentenceRe = Regex("(?<=[.!?\u061f;\u061b\u2026\\n])\\s+")
        val sentences = text.split(sentenceRe).map { it.trim() }.filter { it.isNotEmpty() }
        val chunks = mutableListOf<String>()
        val buf = StringBuilder()
        fun push() { if (buf.isNotBlank()) chunks.add(buf.toString().trim()); buf.setLength(0) }

        for (s in sentences) {
            if (s.length > max) {
                push()
                var rest = s
                while (rest.length > max) {
                    // Prefers the last comma, Arabic comma or space at index max-1 or earlier. If
                    // that falls before max/2, cut hard at max-1 instead. With max=100 and the
                    // only space at 30, the piece is 100 chars.
                    val cut = rest.lastIndexOfAny(charArrayOf('\u060c', ',', ' '), max - 1)
                    val at = if (cut >= max / 2) cut else max - 1
                    chunks.add(rest.substring(0, at + 1).trim())
                    rest = rest.substring(at + 1)
                }
                // The remainder fits in max and seeds the buffer, so following sentences can join
                // it.
                buf.append(rest)
                continue
            }
            // The +1 is the joining space.
            if (buf.length + s.length + 1 > max) push()
            if (buf.isNotEmpty()) buf.append(' ')
            buf.append(s)
        }
        push()
        // Chunks of pure punctuation are dropped, so the result can be empty.
        return chunks.filter { it.any { c -> c.isLetterOrDigit() } }
    }
}
