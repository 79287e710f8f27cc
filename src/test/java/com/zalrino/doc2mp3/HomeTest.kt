/*
 * Launches MainActivity twice. On the first launch, with empty history and no error reports, only
 * the pick card shows. The second launch follows eight History items and one error report: the
 * recent list holds six rows, newest first, and the errors button appears and opens
 * ErrorsActivity.
 */
package com.zalrino.doc2mp3

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the app opens on Home: the pick card, at most six recents, the errors button once a report exists. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun opensOnHomeWithPickCardSixRecentsAndErrorsButton() {
        val a = Host.launch().get()
        // The condition is never true, so this just runs the looper for 2 s and lets background
        // loading finish; the false result is ignored.
        Host.idleUntil(2_000) { false }
        assertTrue(a.findViewById<View>(R.id.pickCard).isShown)
        assertFalse(a.findViewById<View>(R.id.btnErrors).isShown)
        assertFalse(a.findViewById<View>(R.id.recentTitle).isShown)

        // Item i lasts 60·i seconds, so item 8 is 480 s, shown with dur_m as 8 minutes in
        // Arabic-Indic digits.
        for (i in 1..8) History.add(Host.app, History.Item(Uri.fromFile(tmp.newFile("f$i.mp3")), "ملف $i", 60L * i, "Music"))
        ErrorLog.add(Host.app, "failure", "خطأ", "log")
        val b = Host.launch().get()
        Host.idleUntil(2_000) { false }
        val list = b.findViewById<ViewGroup>(R.id.recentList)
        // Eight items were added, but only six rows are shown.
        assertEquals(6, list.childCount)
        assertEquals(listOf("ملف 8", Host.app.getString(R.string.dur_m, "٨")), Host.texts(list.getChildAt(0)))
        assertTrue(b.findViewById<View>(R.id.recentTitle).isShown)
        val errors = b.findViewById<View>(R.id.btnErrors)
        assertTrue(errors.isShown)
        errors.performClick()
        assertEquals(ErrorsActivity::class.java.name, shadowOf(b).nextStartedActivity.component?.className)
    }
}
