/*
 * Turns a picked document into plain text for speech. kindOf chooses a format from the file name
 * or MIME type. extract then hands the file to a PDF reader that yields one string per page, or to
 * a DOCX or text reader that yields one string, and reports progress through the callback in each
 * case.
 */
package com.zalrino.doc2mp3

import android.content.Context
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import java.io.File
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

object TextExtractor {
    enum class Kind { PDF, DOCX, TXT }

    fun kindOf(name: String, mime: String?): Kind? {
        val n = name.lowercase()
        return when {
            n.endsWith(".pdf") || mime == "application/pdf" -> Kind.PDF
            n.endsWith(".docx") ||
                mime == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> Kind.DOCX
            n.endsWith(".txt") || n.endsWith(".md") || mime?.startsWith("text/") == true -> Kind.TXT
            else -> null
        }
    }

    /**
     * Returns the document as a list of text segments (PDF pages), or single-element
     * for other formats.
     * [progress] is called with (doneSegments, totalSegments).
     */
    fun extract(ctx: Context, file: File, kind: Kind, progress: (Int, Int) -> Unit): List<String> = when (kind) {
        Kind.PDF -> pdf(ctx, file, progress)
        Kind.DOCX -> listOf(docx(file)).also { progress(1, 1) }
        Kind.TXT -> listOf(file.readText(Charsets.UTF_8)).also { progress(1, 1) }
    }

    private fun pdf(ctx: Context, file: File, progress: (Int, Int) -> Unit): List<String> {
        // The PDF library needs its resource loader set up before it loads a document.
        PDFBoxResourceLoader.init(ctx.applicationContext)
        val doc = try {
            PDDocument.load(file)
        } catch (e: InvalidPasswordException) {
            // A password-protected PDF becomes a message meant for the user instead of a raw
            // library exception.
            throw UserFacingException(ctx.getString(R.string.err_pdf_password))
        }
        doc.use {
            doc.setAllSecurityToBeRemoved(true)
            // Extract page by page, reporting progress after each page.
            val stripper = ArabicTextStripper()
            val n = doc.numberOfPages
            val pages = ArrayList<String>(n)
            // Page numbers start at 1 and the range is inclusive, so setting start and end to i
            // yields only page i. With zero pages the list stays empty and progress is never
            // called.
            for (i in 1..n) {
                stripper.startPage = i
                stripper.endPage = i
                pages.add(stripper.getText(doc))
                progress(i, n)
            }
            return pages
        }
    }

    private fun docx(file: File): String {
        val out = StringBuilder()
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml")
                ?: throw UserFacingException("ملف Word غير صالح (مفيش word/document.xml)")
            zip.getInputStream(entry).use { input ->
                val parser = Xml.newPullParser()
                // With namespace processing off, tag names keep their prefix, which is why the
                // checks below compare against strings like w:t.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(input, "UTF-8")
                var inText = false
                while (true) {
                    when (parser.next()) {
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "w:t" -> inText = true
                            "w:tab" -> out.append(' ')
                            "w:br", "w:cr" -> out.append('\n')
                        }
                        // Only character data inside w:t runs is kept. For example, a paragraph
                        // holding the run Hi, a tab and the run there yields "Hi there" followed
                        // by a blank line.
                        XmlPullParser.TEXT -> if (inText) out.append(parser.text)
                        XmlPullParser.END_TAG -> when (parser.name) {
                            "w:t" -> inText = false
                            "w:p" -> out.append("\n\n")
                        }
                        XmlPullParser.END_DOCUMENT -> break
                    }
                }
            }
        }
        return out.toString()
    }
}
