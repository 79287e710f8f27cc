/*
 * Opens documents that Docs writes into a temporary folder and checks what the setup screen of
 * MainActivity shows once analysis ends. The documents arrive from the picker, an ACTION_VIEW
 * intent or an ACTION_SEND stream. Each test first calls settled, which polls the main looper
 * until the view model's analysis is finished and the file name is on screen, so the assertions
 * read final values. Expected texts are built from the app's own string resources, with counts in
 * Arabic-Indic digits. The last test sends more intents into the same activity controller to check
 * which errors replace the open document and which only show a toast.
 */
package com.zalrino.doc2mp3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.zalrino.doc2mp3.ui.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J2: a document opened from the picker, ACTION_VIEW or ACTION_SEND, analysed on the setup screen; its error messages. */
@RunWith(RobolectricTestRunner::class)
class OpenDocumentTest {
    /**
     * A fresh folder for each test, so one test's documents never show up in another.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Expected strings come from the resources with their format arguments, so an assertion
     * follows the resource text rather than a copy of it.
     */
    private fun s(id: Int, vararg args: Any) = Host.app.getString(id, *args)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * check throws when idleUntil gives up, so a screen that never settles fails the test before
     * any assertion. Both conditions are needed because the view model can finish before the setup
     * views are shown.
     */
    private fun settled(a: MainActivity) =
        check(Host.idleUntil { a.vm.analysis.value.finished && a.findViewById<View>(R.id.fileName).isShown })

    @Test fun arabicPdfFromThePickerShowsPagesWordsLanguageAndLogicalText() {
        val pdf = Docs.pdf(tmp.root, "كتاب.pdf", "مرحبا بكم في (التطبيق) الجديد\nهذه الصفحة الأولى",
            "وهذه الصفحة الثانية من الملف العربي")
        val a = Host.launch().get()
        a.findViewById<View>(R.id.pickCard).performClick()
        // Robolectric records the activity started for a result, and receiveResult hands back the
        // file's URI the way the system picker would.
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        settled(a)

        assertEquals("كتاب.pdf", text(a, R.id.fileName))
        assertEquals("PDF", text(a, R.id.fileType))
        // Words are counted over both pages: 5 + 3 on the first page and 6 on the second make 14,
        // shown in Arabic-Indic digits next to the 2 pages.
        assertEquals(s(R.string.pages, "٢") + " · " + s(R.string.words, "١٤"), text(a, R.id.fileStats))
        assertEquals(s(R.string.lang_chip_auto, s(R.string.lang_ar)), text(a, R.id.chipLang))
        assertEquals(s(R.string.estimate, s(R.string.dur_less_min)), text(a, R.id.chipEstimate))
        assertEquals(s(R.string.quality_size, Fmt.n(64), Fmt.n(0.1)), text(a, R.id.txtQuality))
        val an = a.vm.analysis.value
        assertEquals(2 to 2, an.pagesDone to an.pages)
        // Lines within a page are joined with a space and pages are separated by a newline, in
        // logical reading order.
        assertEquals("مرحبا بكم في (التطبيق) الجديد هذه الصفحة الأولى\nوهذه الصفحة الثانية من الملف العربي", an.textFile!!.readText())
    }

    @Test fun docxByViewAndTxtBySendShowWordsAndLanguage() {
        val docx = Docs.docx(tmp.root, "notes.docx", "A short English document.", "It has two paragraphs.")
        // Host.view wraps the file in an ACTION_VIEW intent, so the activity starts on the
        // document without the picker.
        val a = Host.launch(Host.view(docx)).get()
        settled(a)
        // The two paragraphs hold 4 words each, giving 8.
        assertEquals(listOf("DOCX", s(R.string.words, "٨"), s(R.string.lang_chip_auto, s(R.string.lang_en))),
            listOf(text(a, R.id.fileType), text(a, R.id.fileStats), text(a, R.id.chipLang)))

        val txt = Docs.txt(tmp.root, "مقال.txt", "هذا نص عربي قصير للتجربة. فيه جملتان.")
        // ACTION_SEND carries the file in EXTRA_STREAM rather than in the intent's data.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(txt))
        val b = Host.launch(send).get()
        settled(b)
        // The first sentence has 5 words and the second has 2, giving 7.
        assertEquals(listOf("مقال.txt", "TXT", s(R.string.words, "٧"), s(R.string.lang_chip_auto, s(R.string.lang_ar))),
            listOf(text(b, R.id.fileName), text(b, R.id.fileType), text(b, R.id.fileStats), text(b, R.id.chipLang)))
    }

    @Test fun unreadableDocumentsGiveTheirMessages() {
        // The text has digits and punctuation but no letters, so it gets the no-text error and
        // Convert stays disabled.
        val c = Host.launch(Host.view(Docs.txt(tmp.root, "digits.txt", "12345 67890 - 3.14 ... !!!")))
        val a = c.get()
        settled(a)
        assertEquals(s(R.string.err_no_text), text(a, R.id.fileError))
        assertFalse(a.findViewById<View>(R.id.btnConvert).isEnabled)

        // newIntent delivers a second document to the activity that is already running. The
        // password error appears only after the asynchronous analysis, so the test waits for it.
        c.newIntent(Host.view(Docs.pdf(tmp.root, "locked.pdf", "نص محمي بكلمة سر", password = "sesame")))
        assertTrue(Host.idleUntil { text(a, R.id.fileError) == s(R.string.err_pdf_password) })

        // A file that can't be taken keeps the document already open.
        c.newIntent(Host.view(File(tmp.root, "table.xlsx").apply { writeText("x") }))
        // An .xlsx name is not a supported kind, so the only sign is a toast that names the file.
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == s(R.string.err_unsupported, "table.xlsx") })
        // The file is never created, so opening it fails with the read error.
        c.newIntent(Host.view(File(tmp.root, "gone.txt")))
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == s(R.string.err_read_file) })
        // The name still shown proves that neither failed intent replaced the open document.
        assertEquals("locked.pdf", text(a, R.id.fileName))
    }
}
