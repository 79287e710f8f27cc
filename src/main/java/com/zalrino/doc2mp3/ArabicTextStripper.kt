package com.zalrino.doc2mp3

import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

/**
 * A text stripper that writes each line through [VisualOrder.toLogical], so Arabic stored in
 * visual order comes out in logical order. The stripper hands a line over word by word, so the
 * glyphs and word separators are gathered until the line ends, then written as one.
 */
class ArabicTextStripper : PDFTextStripper() {
    /** The glyphs of the line being written, one unit per glyph, word separators included. */
    private val line = ArrayList<String>()

    override fun writeString(text: String, textPositions: List<TextPosition>) {
        textPositions.mapTo(line) { it.unicode }
    }

    override fun writeWordSeparator() { line.add(wordSeparator) }

    // A line ends at a line separator, or at a paragraph boundary (the last line of a page ends
    // with a paragraph end and no line separator).
    override fun writeLineSeparator() { flushLine(); super.writeLineSeparator() }
    override fun writeParagraphStart() { flushLine(); super.writeParagraphStart() }
    override fun writeParagraphEnd() { flushLine(); super.writeParagraphEnd() }

    private fun flushLine() {
        if (line.isEmpty()) return
        writeString(VisualOrder.toLogical(line))
        line.clear()
    }
}
