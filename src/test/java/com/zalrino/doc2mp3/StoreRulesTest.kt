/*
 * Calls Positions, History and ErrorLog directly with the app context and checks their limits and
 * order. Positions drops anything under five seconds. History keeps the thirty newest items, and a
 * URI added again moves to the front. ErrorLog keeps thirty entries newest first and flattens
 * multi-line errors.
 */
package com.zalrino.doc2mp3

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stores the result, recents and errors screens rest on: Positions, History, ErrorLog. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app get() = Host.app

    @Test
    fun positionsUnderFiveSecondsAreDropped() {
        // The URI only serves as a key and need not exist.
        val u = Uri.parse("content://media/external_primary/audio/media/7")
        Positions.set(app, u.toString(), 65_000)
        assertEquals(65_000L, Positions.get(app, u))
        // 4999 ms is under the 5 s floor, so it replaces the stored 65 s and reads back as 0.
        Positions.set(app, u.toString(), 4_999)
        assertEquals(0L, Positions.get(app, u))
    }

    @Test
    fun historyKeepsThirtyNewestFirstWithoutDuplicates() {
        fun u(i: Int) = Uri.parse("content://media/external_primary/audio/media/$i")
        for (i in 1..31) History.add(app, History.Item(u(i), "t$i", i.toLong(), "Music/Doc2MP3/t$i.mp3"))
        // Adding u(5) again removes its older entry and puts the new one first.
        History.add(app, History.Item(u(5), "again", 9, "Music/Doc2MP3/again.mp3", skipped = 1))
        val l = History.list(app)
        assertEquals(30, l.size)
        assertEquals(listOf("again", "t31", "t30"), l.take(3).map { it.title })
        assertEquals(1, l.count { it.uri == u(5) })
        assertEquals(1, l.first().skipped)
        assertEquals("t2", l.last().title)   // t1 fell off the end
        History.remove(app, u(31))
        // After t31 is removed, t30 moves up behind again.
        assertEquals("t30", History.list(app)[1].title)
    }

    @Test
    fun errorLogListsNewestFirstAndKeepsThirty() {
        // Each add is two milliseconds after the last, so the 32 entries are apart in time.
        val ids = (1..32).map { Thread.sleep(2); ErrorLog.add(app, "failure", "line one\nline two", "body $it") }
        val l = ErrorLog.list(app)
        assertEquals(30, l.size)
        assertEquals(ids.reversed().take(30), l.map { it.id })
        // The error's line break is turned into a space.
        assertEquals("line one line two", l[0].error)
        assertEquals("body 32", l[0].text)
        // Of 32 entries only the newest 30 remain, so the first id returns null.
        assertEquals(null, ErrorLog.get(app, ids[0]))
    }
}
