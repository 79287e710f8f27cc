/*
 * Checks the errors screen against ErrorLog. First, the default uncaught-exception handler must
 * turn a thrown exception into a "crash" report. Then the log is cleared, one AppLog line is
 * written, and four reports of different kinds are saved through AppLog.saveReport. ErrorsActivity
 * is then opened on the second report's id, and the test checks row order, which row starts
 * expanded, toggling, copying one report or all of them, and clearing through the confirm dialog.
 */
package com.zalrino.doc2mp3

import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J15: the errors screen, fed by AppLog's reports and App's crash handler. */
@RunWith(RobolectricTestRunner::class)
class ErrorsTest {
    private val app get() = Host.app
    /**
     * Returns the clipboard's first item as text; it throws if nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun listsReportsOpensOneTogglesCopiesAndClears() {
        // An uncaught exception becomes a "crash" report (App's handler; each test's App adds one here).
        try { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        catch (_: Throwable) {}
        assertTrue(ErrorLog.list(app).let { l -> l.isNotEmpty() && l.all { it.kind == "crash" && "boom" in it.error } })
        // Clearing here drops the crash report, so only the four reports saved below are listed.
        ErrorLog.clear(app)
        AppLog.reset()
        AppLog.i("run", "line of the run")
        // The 2 ms pause makes consecutive saves differ in time. The screen lists them newest
        // first, the reverse of the save order.
        val ids = listOf("failure", "partial", "download", "crash").map { Thread.sleep(2); AppLog.saveReport(it, "detail $it") }
        val a = Robolectric.buildActivity(ErrorsActivity::class.java,
            android.content.Intent(app, ErrorsActivity::class.java).putExtra(ErrorsActivity.EXTRA_ID, ids[1])).setup().get()
        val list = a.findViewById<ViewGroup>(R.id.list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun TextView.s() = text.toString()
        // The kind labels are looked up by resource name; each row's meta text starts with its
        // label, followed by " ·".
        assertEquals(listOf("kind_crash", "kind_download", "kind_partial", "kind_failure").map {
            app.getString(app.resources.getIdentifier(it, "string", app.packageName)) },
            rows.map { it.findViewById<TextView>(R.id.meta).s().substringBefore(" \u00b7") })
        // With newest first, the "partial" report (ids[1]) is the third row.
        val partial = rows[2]
        assertEquals("detail partial", partial.findViewById<TextView>(R.id.error).s())
        // A report's details begin with its own text and also hold the AppLog line written before
        // it was saved.
        assertTrue(partial.findViewById<TextView>(R.id.details).s().let { it.startsWith("detail partial") && "line of the run" in it })
        // Only the report opened by id starts expanded; Details toggles it.
        assertEquals(listOf(false, false, true, false), rows.map { it.findViewById<View>(R.id.detailsBox).isShown })
        partial.findViewById<View>(R.id.btnDetails).performClick()
        assertFalse(partial.findViewById<View>(R.id.detailsBox).isShown)
        rows[3].findViewById<View>(R.id.btnDetails).performClick()
        assertTrue(rows[3].findViewById<View>(R.id.detailsBox).isShown)
        partial.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(ErrorLog.get(app, ids[1])!!.text, clip())
        a.findViewById<View>(R.id.btnCopyAll).performClick()
        // Copy all joins every report's text, in ErrorLog.list order, with a line of equals signs
        // between blank lines.
        assertEquals(ErrorLog.list(app).joinToString("\n\n==========\n\n") { it.text }, clip())
        a.findViewById<View>(R.id.btnClear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list may empty after a later main-looper task, so the check polls.
        assertTrue(Host.idleUntil { list.childCount == 0 })
        assertTrue(a.findViewById<View>(R.id.empty).isShown)
        assertFalse(a.findViewById<View>(R.id.btnCopyAll).isShown)
        assertEquals(0, ErrorLog.count(app))
    }
}
