/*
 * Robolectric tests of cloud voices: the key dialog in the voice sheet, converting text to MP3
 * with Azure and Google voices, how a conversion reacts to rejected, rate-limited and refused
 * requests, and how Cloud.synth sorts HTTP replies into error kinds. Host drives the activity and
 * its dialogs, and Host.serving answers cloud requests with a reply function while its block runs.
 * Prefs sets the engine and voice before each conversion. The outcome is read by polling
 * ConversionState.state until it leaves Running. Stubs.KEY is the key that passes the dialog's
 * test, and another key is rejected.
 */
package com.zalrino.doc2mp3

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.zalrino.doc2mp3.stubs.Speech
import com.zalrino.doc2mp3.stubs.Stubs
import com.zalrino.doc2mp3.ui.Fmt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64

/** J9 (cloud key dialog and its test), J5 for a cloud voice, J8 (converting with Azure and Google voices and its rules). */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * This reads Host.app on every access rather than storing it.
     */
    private val app get() = Host.app

    /**
     * The title is set to the voice id, and conversions started afterwards use these Prefs values.
     */
    private fun choose(engine: String, voice: String, lang: String) =
        Prefs(app).run { this.engine = engine; this.voice = voice; voiceTitle = voice; voiceLang = lang }

    private fun finished(): ConversionState {
        // This idles for up to 60000 ms; if the state is still Running by then, the assert fails
        // the test.
        assertTrue(Host.idleUntil(60_000) { ConversionState.state.value !is ConversionState.Running })
        return ConversionState.state.value
    }

    /** Fills the key dialog's fields, saves and tests: returns the outcome dialog's message. */
    private fun saveAndTest(vararg fields: String): String {
        val d = Host.dialog() as AlertDialog
        val edits = mutableListOf<TextInputEditText>()
        // The walk is depth-first in child order, so the order of fields follows the order of the
        // edits in the layout.
        fun walk(v: View) { if (v is TextInputEditText) edits += v else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(d.window!!.decorView)
        // Passing more strings than there are edits throws IndexOutOfBoundsException, and passing
        // fewer leaves the later edits unchanged.
        fields.forEachIndexed { i, f -> edits[i].setText(f) }
        d.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The check uses identity, so the key dialog itself never counts as the outcome dialog.
        assertTrue(Host.idleUntil { Host.dialog() !== d && Host.dialog().isShowing })
        return Host.dialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test fun keyDialogTestsTheKeyAndCloudRowsPlayTheirSample() {
        val a = Host.setup("هذا نص عربي قصير للتجربة. فيه جملتان على الأقل.")
        a.findViewById<View>(R.id.voiceCard).performClick()
        val sheet = Host.dialog()
        Host.chip(sheet, R.id.engineChips, Cloud.AZURE)
        val list = sheet.findViewById<android.view.ViewGroup>(R.id.voiceList)
        // With no Azure key saved, the list offers the set-key row, which is the last child
        // clicked next.
        assertTrue(Host.texts(list).contains(a.getString(R.string.cloud_set_key)))
        (0 until list.childCount).map { list.getChildAt(it) }.last().performClick()
        // A wrong key fails the test, but the region is saved anyway.
        assertEquals(a.getString(R.string.err_cloud_key_bad), saveAndTest("wrong-key", " West Europe ").lines().first())
        // " West Europe " is stored trimmed, without the inner space and lowercased.
        assertEquals("westeurope", Cloud.region(a))

        // Saved, the key lists Azure's voices; changed to the right one, the test speaks.
        assertEquals(Cloud.azureVoices.filter { it.lang == "ar" }.map { it.title }, Host.rowTitles(list))
        (0 until list.childCount).map { list.getChildAt(it) }.last().performClick()
        // Saving the accepted key makes the test report success.
        assertEquals(a.getString(R.string.cloud_key_ok), saveAndTest(Stubs.KEY))

        // This is the play button of the row with the given title.
        val play = Host.row(list, "سلمى").findViewById<ImageButton>(R.id.play)
        play.performClick()
        // While the sample plays, the button shows the stop icon.
        assertEquals(R.drawable.ic_stop, shadowOf(play.drawable).createdFromResId)
        // Each round advances the main looper by 500 ms until the icon returns to play.
        assertTrue(Host.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            shadowOf(play.drawable).createdFromResId == R.drawable.ic_play })
        assertEquals(a.getString(R.string.cloud_testing), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val sample = java.io.File(a.cacheDir, "cloud_sample.mp3")
        // Mp3.append returns seconds, the same unit the skip test compares with Done.seconds, so
        // the sample is longer than one second.
        assertTrue(Mp3.append(sample.readBytes(), java.io.ByteArrayOutputStream()) > 1.0)
    }

    @Test fun azureArabicAndGoogleEnglishBecomeMp3sOfTheirSpeech() {
        Cloud.setKey(app, Cloud.AZURE, Stubs.KEY, "westeurope")
        // Google is saved with a null region; Azure needs one.
        Cloud.setKey(app, Cloud.GOOGLE, Stubs.KEY, null)
        for ((voice, text) in listOf(
            Triple(Cloud.AZURE, "ar-EG-SalmaNeural", "ar") to "هذا نص عربي قصير للتجربة. فيه ثلاث جمل مكتوبة. وهذه الجملة الثالثة.",
            Triple(Cloud.GOOGLE, "en-US-Wavenet-D", "en") to "Hello there, this is a short English text. It has three sentences. This is the third.")) {
            choose(voice.first, voice.second, voice.third)
            // The text is written to cacheDir under the language's name, and the first item of the
            // pair is the activity.
            val (a, _) = Host.convert(Docs.txt(app.cacheDir, "${voice.third}.txt", text))
            val d = finished() as ConversionState.Done
            // decodeMp3 gives the length in seconds and the RMS level of the result.
            val (secs, rms) = Host.decodeMp3(d.uri)
            // The length must be 3 to 12 seconds and within one second of what the state reports.
            assertTrue("$secs s", secs > 3 && secs < 12 && Math.abs(secs - d.seconds) <= 1)
            // An RMS above 300 shows the file is not silence.
            assertTrue("rms $rms", rms > 300)
            assertEquals(Fmt.duration(a, d.seconds), a.findViewById<TextView>(R.id.resultMessage).text.toString())
        }
    }

    /** convertCloud: an unreadable chunk is skipped, all unreadable fails, a limit waits, a rejected key ends at once. */
    @Test fun convertCloudSkipsRetriesAndGivesUp() {
        // Any key value works, because the reply function in serving answers every request.
        Cloud.setKey(app, Cloud.GOOGLE, "any", null)
        choose(Cloud.GOOGLE, "en-US-Wavenet-D", "en")
        val mp3 = Speech.mp3("one two three", "en", 1f, 1f, 32)
        // A successful reply is a JSON body whose audioContent holds the MP3 in base64.
        val ok = JSONObject().put("audioContent", Base64.getEncoder().encodeToString(mp3)).toString().toByteArray()
        val part = { w: String -> List(140) { w }.joinToString(" ") + "." }   // one chunk each
        // The text is three chunks, and only the middle one contains "Zulu".
        val text = listOf(part("Alpha"), part("Zulu"), part("Alpha")).joinToString(" ")
        var calls = 0
        var limited = false
        // Every request is counted, the count is reset before converting, and the activity is
        // returned after the conversion finishes.
        fun run(reply: (String) -> Triple<Int, Map<String, String>, ByteArray>) = Host.serving({ _, body ->
            calls++; reply(String(body)) }) { calls = 0; Host.convert(Docs.txt(app.cacheDir, "t.txt", text)).first.also { finished() } }

        // A 400 on the middle chunk skips it without a retry: one chunk is skipped and 3 calls are
        // made.
        val a = run { body -> if ("Zulu" in body) Triple(400, emptyMap(), "bad".toByteArray()) else Triple(200, emptyMap(), ok) }
        val d = ConversionState.state.value as ConversionState.Done
        assertEquals(1 to 3, d.skipped to calls)
        // The total length is two copies of the reply's audio, so the skipped chunk adds nothing.
        assertEquals((2 * Mp3.append(mp3, java.io.ByteArrayOutputStream())).toLong(), d.seconds)
        assertTrue(a.findViewById<View>(R.id.skipBanner).isShown)

        // When every chunk gets a 400, the conversion fails instead of producing an empty MP3.
        run { Triple(400, emptyMap(), "bad".toByteArray()) }
        assertEquals(app.getString(R.string.err_tts_failed), (ConversionState.state.value as ConversionState.Failed).message.lines().first())

        val t0 = System.currentTimeMillis()
        // The first request gets a 429 with Retry-After 1 and later ones succeed, so there are 4
        // calls in total, and more than 1000 ms passing shows the wait was kept.
        run { if (!limited) { limited = true; Triple(429, mapOf("Retry-After" to "1"), ByteArray(0)) } else Triple(200, emptyMap(), ok) }
        assertTrue(ConversionState.state.value is ConversionState.Done && calls == 4 && System.currentTimeMillis() - t0 > 1000)

        // A 401 ends the conversion after a single call, without trying the later chunks.
        run { Triple(401, emptyMap(), "API key not valid".toByteArray()) }
        assertEquals(app.getString(R.string.err_cloud_key_bad), (ConversionState.state.value as ConversionState.Failed).message.lines().first())
        assertEquals(1, calls)
    }

    /** Cloud's error mapping: status, body and failures to the kinds the conversion's rules act on, and their messages. */
    @Test fun cloudMapsErrorsToKinds() {
        Cloud.setKey(app, Cloud.AZURE, "k", "westeurope")
        Cloud.setKey(app, Cloud.GOOGLE, "k", null)
        // Each case is (status, body, Retry-After) to (kind, retry seconds). A Retry-After given
        // as a date, not a number, yields 0, and a 200 with an empty body counts as BAD_TEXT.
        val cases = listOf(
            Triple(401, "", "") to (Cloud.Kind.KEY to 0), Triple(403, "", "") to (Cloud.Kind.KEY to 0),
            Triple(400, "API key not valid. Please pass a valid API key.", "") to (Cloud.Kind.KEY to 0),
            Triple(400, "Invalid SSML", "") to (Cloud.Kind.BAD_TEXT to 0),
            Triple(429, "", "7") to (Cloud.Kind.LIMIT to 7), Triple(429, "", "Wed, 21 Oct 2015 07:28:00 GMT") to (Cloud.Kind.LIMIT to 0),
            Triple(503, "busy", "") to (Cloud.Kind.NET to 0), Triple(200, "", "") to (Cloud.Kind.BAD_TEXT to 0))
        for ((reply, want) in cases) {
            // The Retry-After header is sent only when the case gives one.
            val e = Host.serving({ _, _ -> Triple(reply.first, if (reply.third.isEmpty()) emptyMap() else mapOf("Retry-After" to reply.third),
                reply.second.toByteArray()) }) {
                // synth must throw a CloudError; if it returned normally, the cast of null would
                // throw and fail the test.
                runCatching { Cloud.synth(app, Cloud.AZURE, "ar-EG-SalmaNeural", "نص", 1f, 1f) }.exceptionOrNull() as Cloud.CloudError
            }
            // The case itself is the assertion message, so a failure names its reply.
            assertEquals("$reply", want, e.kind to e.retryAfterSec)
        }
        // No server listens at port 1 (serving restores the endpoint after).
        val e = Host.serving({ _, _ -> Triple(200, emptyMap(), ByteArray(0)) }) {
            System.setProperty("doc2mp3.endpoint", "http://127.0.0.1:1")
            runCatching { Cloud.synth(app, Cloud.GOOGLE, "en-US-Wavenet-D", "hi", 1f, 1f) }.exceptionOrNull() as Cloud.CloudError
        }
        // A refused connection is classed as NET.
        assertEquals(Cloud.Kind.NET, e.kind)
        // For NET, the first line of userMessage is the err_cloud_net text.
        assertEquals(app.getString(R.string.err_cloud_net), Cloud.userMessage(app, e).lines().first())
    }
}
