package com.zalrino.doc2mp3

import android.icu.text.ArabicShaping
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Documents the tests (and a person trying the start) open: made here, never shipped. */
object Docs {
    private const val FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"

    fun txt(dir: File, name: String, text: String) = File(dir, name).apply { writeText(text) }

    fun docx(dir: File, name: String, vararg paragraphs: String) = File(dir, name).apply {
        ZipOutputStream(outputStream()).use { z ->
            z.putNextEntry(ZipEntry("word/document.xml"))
            z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document xmlns:w=\"http://schemas." +
                "openxmlformats.org/wordprocessingml/2006/main\"><w:body>" + paragraphs.joinToString("") {
                    "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" } + "</w:body></w:document>").toByteArray())
        }
    }

    /**
     * A PDF with one page per entry of [pages] (lines split on \n), the font embedded. Arabic is
     * stored as many PDFs store it: shaped into presentation forms, in visual (left-to-right) order.
     */
    fun pdf(dir: File, name: String, vararg pages: String, password: String? = null) = File(dir, name).apply {
        val shaper = ArabicShaping(ArabicShaping.LETTERS_SHAPE or ArabicShaping.TEXT_DIRECTION_LOGICAL)
        PDFBoxResourceLoader.init(Host.app)
        PDDocument().use { doc ->
            val font = PDType0Font.load(doc, File(FONT))
            for (page in pages) {
                val p = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, p).use { s ->
                    s.beginText(); s.setFont(font, 14f); s.setLeading(20f); s.newLineAtOffset(50f, 700f)
                    for (line in page.split("\n")) {
                        s.showText(visual(shaper.shape(line))); s.newLine()
                    }
                    s.endText()
                }
            }
            if (password != null) doc.protect(com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy(
                password, password, com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission()))
            doc.save(this)
        }
    }

    /** An Arabic line's characters in the order they show, left to right, brackets mirrored. */
    private fun visual(shaped: String) = shaped.reversed().map { when (it) { '(' -> ')'; ')' -> '('; else -> it } }
        .joinToString("")
}
