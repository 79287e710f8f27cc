/*
 * Converts talk.txt through Host.convert and waits until ConversionState holds Done, then works
 * the result card, Home's recent list and the failure view. It clicks views and reads
 * Robolectric's record of started activities. Play positions are read and written through
 * Positions under the output URI's string, and the tests seed a position before playing to check
 * that playback starts there and that pausing stores a later one. The screen follows
 * ConversionState, so the last test sets Done and Failed directly without converting. History
 * backs the recent rows, and deleting the output URI checks that a missing entry leaves both the
 * list and the store.
 */
package com.zalrino.doc2mp3

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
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

/** J12 (result screen), J13 (playback through PlaybackService, Positions), J14 (recents on Home). */
@RunWith(RobolectricTestRunner::class)
class ResultTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read through a getter, so each use gets Host.app at that moment.
     */
    private val app get() = Host.app
    /**
     * The trailing space keeps the repeated copies as separate sentences after repeat(3).
     */
    private val speech = "This English text is read aloud to make an MP3 of a good many seconds for playing. "

    /** Converts [speech] three times over (about 16 s of audio) and waits for the result screen. */
    private fun converted(): Pair<MainActivity, ConversionState.Done> {
        val (a, _) = Host.convert(Docs.txt(tmp.root, "talk.txt", speech.repeat(3)))
        // The whole conversion must finish here, so this wait gets a much longer limit than the
        // others.
        assertTrue(Host.idleUntil(60_000) { ConversionState.state.value is ConversionState.Done })
        return a to ConversionState.state.value as ConversionState.Done
    }

    /**
     * performClick returns true only when the view has a click listener, so a button with no
     * handler fails here.
     */
    private fun MainActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    @Test
    fun resultCardSharesOpensPlaysFromTheSavedPositionAndConvertsAnother() {
        val (a, d) = converted()
        a.click(R.id.btnPrimary)   // share
        // Share starts a chooser, and the ACTION_SEND intent it wraps is carried in EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(d.uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        a.click(R.id.btnSecondary)   // open in another app
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action); assertEquals(d.uri, open.data); assertEquals("audio/mpeg", open.type)
        // Play starts the session at the saved position; pause keeps the new one.
        Positions.set(app, d.uri.toString(), 6_000)
        a.click(R.id.btnPlayPause)
        // The condition never holds, so this only runs the looper for 1.5 s to let playback move
        // past the seeded 6 s.
        Host.idleUntil(1_500) { false }
        a.click(R.id.btnPlayPause)
        // A saved position above 6000 ms shows that playback started at the seeded point and that
        // pause stored the new one. Staying below the duration in milliseconds (seconds × 1000)
        // shows it was not clamped to the end.
        assertTrue(Host.idleUntil { Positions.get(app, d.uri) > 6_000 })
        assertTrue(Positions.get(app, d.uri) < d.seconds * 1000)
        // Convert another: Home, and the picker.
        a.click(R.id.btnAnother)
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.pickCard).isShown })
        // Convert another both returns Home and opens the picker straight away.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun homeListsRecentsWithResumeTimesOpensThemAndDropsAMissingOne() {
        val (a, d) = converted()
        // The position is seeded before closing, so the Home row can show the resume time.
        Positions.set(app, d.uri.toString(), 7_000)
        a.click(R.id.btnClose)
        val list = a.findViewById<ViewGroup>(R.id.recentList)
        // One conversion gives exactly one recent row.
        assertTrue(Host.idleUntil { list.isShown && list.childCount == 1 })
        val row = list.getChildAt(0)
        // The row title is the document name without its extension.
        assertEquals("talk", row.findViewById<TextView>(R.id.title).text.toString())
        // Both times are formatted with Fmt.clock: 7 s seeded against the file's full length.
        assertEquals(app.getString(R.string.resume_at, Fmt.clock(7), Fmt.clock(d.seconds)),
            row.findViewById<TextView>(R.id.duration).text.toString())
        // Opening it shows its result card; closing goes back Home.
        assertTrue(row.performClick())
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.playerCard).isShown })
        assertEquals("talk", a.findViewById<TextView>(R.id.playerTitle).text.toString())
        a.click(R.id.btnClose)
        assertTrue(Host.idleUntil { list.isShown })
        // Its play button plays it from the resume time.
        assertTrue(list.getChildAt(0).findViewById<View>(R.id.play).performClick())
        // This only runs the looper, so the row's playback advances past the 7 s resume point
        // before the pause.
        Host.idleUntil(1_500) { false }
        a.click(R.id.btnPlayPause)
        assertTrue(Host.idleUntil { Positions.get(app, d.uri) > 7_000 })
        a.click(R.id.btnClose)
        // The file deleted meanwhile: a message, and the row is gone.
        app.contentResolver.delete(d.uri, null, null)
        assertTrue(Host.idleUntil { list.isShown })
        assertTrue(list.getChildAt(0).performClick())
        // Clicking the stale row shows a toast and removes the entry from both the list and
        // History.
        assertEquals(app.getString(R.string.recent_missing), ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.childCount)
        assertTrue(History.list(app).isEmpty())
    }

    @Test
    fun skippedPartsShowTheBannerAndAFailureWithoutReportPicksAnother() {
        val a = Host.launch().get()
        val mp3 = Uri.fromFile(tmp.newFile("x.mp3"))
        // Done is set directly, with an empty temp file as its output and two skipped parts, so no
        // conversion runs.
        ConversionState.set(ConversionState.Done(mp3, "x.mp3", 30, "Music/Doc2MP3/x.mp3", skipped = 2, title = "x"))
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.skipBanner).isShown })
        assertEquals(app.getString(R.string.done_skipped_banner, Fmt.n(2)), a.findViewById<TextView>(R.id.skipBanner).text.toString())
        a.click(R.id.btnLog)
        val log = shadowOf(a).nextStartedActivity
        assertEquals(ErrorsActivity::class.java.name, log.component!!.className)
        // The log button opens ErrorsActivity without an entry id.
        assertEquals(null, log.getStringExtra(ErrorsActivity.EXTRA_ID))
        // A Failed state with a null second argument replaces Done, which hides the player card.
        ConversionState.set(ConversionState.Failed("خطأ", null))
        assertTrue(Host.idleUntil { !a.findViewById<View>(R.id.playerCard).isShown })
        assertFalse(a.findViewById<View>(R.id.btnAnother).isShown)   // nothing to copy without a report
        // On the failure view the secondary button is pick another.
        a.click(R.id.btnSecondary)   // pick another
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.pickCard).isShown })
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).nextStartedActivity.action)
    }
}
