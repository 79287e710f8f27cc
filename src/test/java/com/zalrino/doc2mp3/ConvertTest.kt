/*
 * Drives conversion end to end under Robolectric. Each test opens a document through Host.convert,
 * which taps Convert and starts ConvertService by hand, then polls ConversionState with
 * Host.idleUntil while the work runs off the main thread. The first test decodes every saved MP3
 * with lame and checks its length and loudness against the word count, then checks the result
 * screen, History and the done notification. The second cancels mid-run and checks that the screen
 * and the notification send the same intent. The third makes the engine fail to start and walks
 * the failure card's buttons.
 */
package com.zalrino.doc2mp3

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import com.zalrino.doc2mp3.stubs.TtsEngineShadow
import com.zalrino.doc2mp3.ui.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** J6 (system-TTS conversion), J11 (progress, cancel), J16 (notifications), J12's failure card. */
@RunWith(RobolectricTestRunner::class)
class ConvertTest {
    /**
     * Each test writes its documents under a fresh folder that is deleted afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = Host.app
    /**
     * Read through shadowOf, this manager exposes the notifications the service posted.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Reads the current text of the view with [id] in [a].
     */
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun arabicTxtAndEnglishDocxBecomeMp3sOfTheirSpeech() {
        // Both texts have 12 words. At 0.25 to 1.0 seconds per word, the duration check below
        // accepts between 3 and 12 seconds.
        val docs = listOf(   // each with its word count
            Docs.txt(tmp.root, "عربي.txt", "هذا نص عربي قصير للتجربة. فيه ثلاث جمل مكتوبة. وهذه الجملة الثالثة.") to 12,
            Docs.docx(tmp.root, "english.docx", "Hello there, this is a short English document.", "It has two paragraphs.") to 12)
        for ((doc, words) in docs) {
            val (a, _) = Host.convert(doc)
            // Real synthesis and encoding can take a while, hence the 60 s limit. If the run ends
            // Failed instead of Done, the cast below throws.
            assertTrue(Host.idleUntil(60_000) { ConversionState.state.value !is ConversionState.Running })
            val d = ConversionState.state.value as ConversionState.Done
            // "english.docx" gives "english", so the expected location is
            // Music/Doc2MP3/english.mp3.
            val title = doc.name.substringBeforeLast('.')
            assertEquals("Music/Doc2MP3/$title.mp3", d.location)
            // The saved MP3, read back through its Uri and decoded by LAME: speech as long as the text.
            val (secs, rms) = Host.decodeMp3(d.uri)
            assertTrue("$secs s for $words words", secs > words * 0.25 && secs < words * 1.0)
            // The length recorded in Done must agree with the decoded audio to within a second.
            assertTrue(abs(secs - d.seconds) <= 1.0)
            // The RMS is taken over 16-bit samples, so a value above 300 rules out a silent file.
            assertTrue("silent: rms $rms", rms > 300)
            // Result screen: its length and where it was saved; History has it first.
            assertTrue(text(a, R.id.playerTime).endsWith(Fmt.clock(d.seconds)))
            assertEquals(app.getString(R.string.saved_in, d.location), text(a, R.id.savedIn))
            assertEquals(d.uri, History.list(app).first().uri)
            // Done notification opens the MP3.
            val done = shadowOf(nm).allNotifications.last()
            assertEquals(app.getString(R.string.notif_done), shadowOf(done).contentTitle)
            val open = shadowOf(done.contentIntent).savedIntent
            assertEquals(Intent.ACTION_VIEW, open.action); assertEquals(d.uri, open.data); assertEquals("audio/mpeg", open.type)
        }
    }

    @Test
    fun progressFollowsTheRunAndCancelGoesBackToSetup() {
        val sentence = "This sentence is one of many in a longer text that the engine reads part by part. "
        // Thirty copies of the sentence keep the run going long enough to read the progress screen
        // mid-run.
        val (a, svc) = Host.convert(Docs.txt(tmp.root, "long.txt", sentence.repeat(30)))
        // A state other than Running counts as 0, so this waits until the run is active and past
        // 150.
        assertTrue(Host.idleUntil { (ConversionState.state.value as? ConversionState.Running)?.progress ?: 0 > 150 })
        assertEquals("long", text(a, R.id.progTitle))
        assertEquals(app.getString(R.string.stage_speak), text(a, R.id.stage))
        // The worker may move on between the screen's last render and this read: the form is checked.
        assertTrue(Regex("[٠-٩]+٪").matches(text(a, R.id.percent)))
        // The check only looks for this pattern inside the detail text, which may also hold other
        // text.
        assertTrue(Regex("جزء [٠-٩]+ من [٠-٩]+").containsMatchIn(text(a, R.id.detail)))
        assertTrue(text(a, R.id.preview).startsWith("«This sentence"))
        // The progress notification carries a cancel action for the service, the same as the screen's button.
        val progress = shadowOf(nm).getNotification(1)
        val fromNotif = shadowOf(progress.actions.single().actionIntent).savedIntent
        a.findViewById<View>(R.id.btnCancel).performClick()
        // The button does not cancel directly. It starts the service with an intent, which is
        // captured here.
        val fromScreen = shadowOf(app).nextStartedService
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(fromNotif.filterEquals(fromScreen))
        assertEquals(ConvertService.ACTION_CANCEL, fromScreen.action)
        // Robolectric does not deliver started-service intents, so the cancel intent goes to the
        // same service controller with start id 2.
        svc.withIntent(fromScreen).startCommand(0, 2)
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.btnConvert).isShown })
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast())
        assertTrue(Host.idleUntil { shadowOf(nm).getNotification(1) == null })
        assertTrue(Host.idleUntil { !File(app.cacheDir, "work").exists() })
    }

    @Test
    fun engineThatFailsToStartEndsOnTheFailureCardWithAReport() {
        // The try/finally restores a working engine for later tests even when the wait fails. The
        // block runs after the setup screen is ready, so only the service meets the failing
        // engine.
        val (a, _) = try {
            Host.convert(Docs.txt(tmp.root, "doc.txt", "A short text that the engine will never read aloud.")) {
                TtsEngineShadow.initStatus = TextToSpeech.ERROR }.also { assertTrue(Host.idleUntil { ConversionState.state.value is ConversionState.Failed }) }
        } finally { TtsEngineShadow.initStatus = TextToSpeech.SUCCESS }
        val f = ConversionState.state.value as ConversionState.Failed
        // This result is not asserted; the text checks below fail if the card never shows.
        Host.idleUntil { a.findViewById<View>(R.id.resultTitle).isShown }
        assertEquals(app.getString(R.string.failed_title), text(a, R.id.resultTitle))
        assertTrue(text(a, R.id.resultMessage).startsWith(app.getString(R.string.err_engine)))
        assertTrue(text(a, R.id.resultMessage).endsWith(app.getString(R.string.report_sent)))
        // A failure must carry a log id that resolves to a stored entry; either !! throws
        // otherwise.
        val entry = ErrorLog.get(app, f.logId!!)!!
        assertEquals("failure", entry.kind)
        // The failure notification uses id 2, apart from the progress notification's id 1.
        assertEquals(app.getString(R.string.notif_failed), shadowOf(shadowOf(nm).getNotification(2)).contentTitle)
        // Copy error: the report's text; open the log: the errors screen on this report.
        a.findViewById<View>(R.id.btnAnother).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(entry.text, clip)
        a.findViewById<View>(R.id.btnLog).performClick()
        // The log button only starts ErrorsActivity; its intent is read here without running the
        // activity.
        val log = shadowOf(a).nextStartedActivity
        assertEquals(ErrorsActivity::class.java.name, log.component!!.className)
        assertEquals(f.logId, log.getStringExtra(ErrorsActivity.EXTRA_ID))
        // Try again: back to the setup screen with the same document.
        a.findViewById<View>(R.id.btnPrimary).performClick()
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.btnConvert).isShown })
    }
}
