/*
 * Covers local voice models through the voice sheet. One test downloads, extracts and installs the
 * ar-yasin model, plays its sample, picks it and deletes it. Others convert with no usable system
 * voice, and check cancelled and failed downloads. Each test reaches the models by tapping the
 * voice card and checking the engine chip tagged doc2mp3.local. Download progress is followed both
 * in the row's subtitle and in the LocalModels.downloads flow. Tests change static switches on
 * TtsEngineShadow and AudioOut; reset puts them back after each test.
 */
package com.zalrino.doc2mp3

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.zalrino.doc2mp3.stubs.AudioOut
import com.zalrino.doc2mp3.stubs.TtsEngineShadow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** J10 (local voice models), J5 for a model, J7 (converting with a model, the automatic fallback). */
@RunWith(RobolectricTestRunner::class)
class LocalModelsTest {
    /**
     * This is a short Arabic text of two sentences; every test opens it on the setup screen.
     */
    private val ar = "هذا نص عربي قصير للتجربة. فيه جملتان على الأقل."
    /**
     * If the catalog has no entry with this id, the !! makes every test in the class fail.
     */
    private val yasin = LocalModels.byId("ar-yasin")!!

    /**
     * Restoring the static switches and cancelling any running download keeps one test's state out
     * of the next.
     */
    @After fun reset() {
        TtsEngineShadow.missingLang = null
        AudioOut.cutAfter = Long.MAX_VALUE
        LocalModels.catalog.forEach { LocalModels.cancel(it.id) }
    }

    /**
     * Returns the sheet and its voice list, already switched to local models.
     */
    private fun modelSheet(a: MainActivity): Pair<Dialog, View> {
        a.findViewById<View>(R.id.voiceCard).performClick()
        val sheet = Host.dialog()
        Host.chip(sheet, R.id.engineChips, "doc2mp3.local")
        return sheet to sheet.findViewById(R.id.voiceList)
    }

    /** Runs the main looper one task at a time until [done]: a download's stream of row updates can keep a full idle busy. */
    private fun stepUntil(done: () -> Boolean): Boolean {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        // Runs one queued task at a time. It sleeps only when the queue is empty, so work posted
        // from background threads can arrive.
        while (!done()) { if (System.currentTimeMillis() > end) return false; if (looper.isIdle) Thread.sleep(10) else looper.runOneTask() }
        return true
    }

    /**
     * The row is looked up anew on each call, so the check follows whatever row the list currently
     * holds for the model.
     */
    private fun subtitle(list: View) = Host.row(list, yasin.title).findViewById<TextView>(R.id.subtitle).text.toString()

    @Test fun arabicModelDownloadsExtractsInstallsPlaysAndDeletes() {
        val a = Host.setup(ar)
        val (sheet, list) = modelSheet(a)
        // Only this one model is offered for the text.
        assertEquals(listOf(yasin.title), Host.rowTitles(list))
        val row = Host.row(list, yasin.title)
        // Before any download, the button shows the exact download label.
        assertEquals("نزّل (٦٠ م.ب)", row.findViewById<TextView>(R.id.download).text.toString())

        val states = mutableListOf<LocalModels.Dl?>()
        // An Unconfined collector runs on the emitting thread and records every value of this
        // model's entry, including null.
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { LocalModels.downloads.collect { states += it[yasin.id] } } }
        val shown = mutableSetOf<String>()
        row.findViewById<View>(R.id.download).performClick()
        // Records every subtitle seen while stepping, and stops once the model is installed and
        // the subtitle shows the installed label.
        assertTrue(stepUntil { shown += subtitle(list); LocalModels.isInstalled(a, yasin.id) && subtitle(list).endsWith("متسطّب") })
        watch.cancel()
        assertTrue(shown.toString(), shown.any { Regex("بينزل… [٠-٩]+ من [٠-٩]+ م.ب").matches(it) })
        val running = states.filterIsInstance<LocalModels.Dl.Running>()
        // At least one state was mid-download, with done from 1 to total−1.
        assertTrue(running.any { !it.extracting && it.done in 1 until it.total })
        // The last running state is the extraction, with every byte counted.
        assertTrue(running.last().extracting && running.last().done == running.last().total)
        // Once installed, the model's entry leaves the downloads map.
        assertEquals(null, states.last())

        // The installed row plays its sample through the model, to its end (seconds of speech, played in real time).
        val play = row.findViewById<android.widget.ImageButton>(R.id.play)
        val t0 = System.currentTimeMillis()
        play.performClick()
        // While the sample plays, the button shows the stop icon; it returns to the play icon when
        // playback ends.
        assertEquals(R.drawable.ic_stop, shadowOf(play.drawable).createdFromResId)
        assertTrue(Host.idleUntil { shadowOf(play.drawable).createdFromResId == R.drawable.ic_play })
        // The sample is played in real time, so it must last longer than 1.5 s.
        assertTrue(System.currentTimeMillis() - t0 > 1500)
        // An output that stops taking audio partway (the device changed) still ends the sample.
        AudioOut.cutAfter = 8192
        play.performClick()
        assertTrue(Host.idleUntil { shadowOf(play.drawable).createdFromResId == R.drawable.ic_play })
        AudioOut.cutAfter = Long.MAX_VALUE

        // Picked, it is on the card; deleted, the row offers the download again and the card goes back to Auto.
        row.performClick()
        assertFalse(sheet.isShowing)
        assertEquals(yasin.title, a.findViewById<TextView>(R.id.voiceName).text.toString())
        assertEquals(a.getString(R.string.local_engine_short), a.findViewById<TextView>(R.id.voiceEngine).text.toString())
        val (sheet2, list2) = modelSheet(a)
        Host.row(list2, yasin.title).findViewById<View>(R.id.delete).performClick()
        (Host.dialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.idleUntil { !LocalModels.isInstalled(a, yasin.id) })
        assertTrue(Host.row(list2, yasin.title).findViewById<View>(R.id.download).isShown)
        sheet2.dismiss()
        assertTrue(Host.idleUntil { a.findViewById<TextView>(R.id.voiceName).text.toString() == "العربية" })
    }

    /** With an engine that has no Arabic voice, the card warns and Convert takes the installed Arabic model. */
    @Test fun noArabicVoiceWarnsAndConvertUsesTheInstalledModel() {
        // The engine now reports that it has no voice for "ar".
        TtsEngineShadow.missingLang = "ar"
        Host.app.let { shadowOf(it).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS) }
        val a = Host.setup(ar)
        val warn = a.findViewById<TextView>(R.id.voiceWarn)
        assertTrue(Host.idleUntil { warn.isShown })
        assertEquals(a.getString(R.string.no_arabic_voice), warn.text.toString())

        // No model yet: Convert asks for a voice and opens the sheet on the models.
        a.findViewById<View>(R.id.btnConvert).performClick()
        assertEquals(a.getString(R.string.need_voice_first), ShadowToast.getTextOfLatestToast())
        val list = Host.dialog().findViewById<View>(R.id.voiceList)
        assertEquals(listOf(yasin.title), Host.rowTitles(list))
        Host.row(list, yasin.title).findViewById<View>(R.id.download).performClick()
        // This download runs against the default endpoint, as in the first test.
        assertTrue(Host.idleUntil { LocalModels.isInstalled(a, yasin.id) })
        Host.dialog().dismiss()

        a.findViewById<View>(R.id.btnConvert).performClick()
        // Takes the first started-service intent aimed at ConvertService.
        val intent = generateSequence { shadowOf(Host.app).nextStartedService }.first { it.component?.className == ConvertService::class.java.name }
        // The request names the local engine and the model's id instead of a system voice.
        assertEquals("doc2mp3.local" to yasin.id, ConvertService.Request.from(intent).let { it.engine to it.voice })
        // Starts the service with that intent, as Android would.
        Robolectric.buildService(ConvertService::class.java, intent).create().startCommand(0, 1)
        assertTrue(Host.idleUntil(60_000) { ConversionState.state.value !is ConversionState.Running })
        val d = ConversionState.state.value as ConversionState.Done
        val (secs, rms) = Host.decodeMp3(d.uri)
        // The decoded length must fall between 2 and 10 s and match Done's seconds to within 1 s.
        assertTrue("$secs s", secs > 2 && secs < 10 && Math.abs(secs - d.seconds) <= 1)
        assertTrue("rms $rms", rms > 300)
    }

    /** With no speech engine on the device, the card warns as for a failed one and Convert asks for a model. */
    @Test fun noEngineWarnsAndConvertAsksForAModel() {
        shadowOf(Host.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val c = Host.launch(Host.view(Docs.txt(Host.app.cacheDir, "doc.txt", ar)))
        val a = c.get()
        assertTrue(Host.idleUntil { a.vm.analysis.value.finished && a.findViewById<View>(R.id.btnConvert).isShown })
        // Removing the engine's resolve info and clearing the default synth leaves no speech
        // engine to find; the pause and resume below make the activity check again.
        val service = android.content.Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        shadowOf(a.packageManager).removeResolveInfosForIntent(service, TtsEngineShadow.PACKAGE)
        android.provider.Settings.Secure.putString(a.contentResolver, android.provider.Settings.Secure.TTS_DEFAULT_SYNTH, null)
        c.pause().resume()
        val warn = a.findViewById<TextView>(R.id.voiceWarn)
        assertTrue(warn.isShown)
        // The warning uses the same text as for an engine that failed.
        assertEquals(a.getString(R.string.engine_failed), warn.text.toString())
        a.findViewById<View>(R.id.btnConvert).performClick()
        assertEquals(a.getString(R.string.need_voice_first), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(yasin.title), Host.rowTitles(Host.dialog().findViewById(R.id.voiceList)))
    }

    /** Cancel stops a download; a failed one says why on its row and leaves a "download" report. */
    @Test fun cancelStopsADownloadAndFailuresAreShownAndReported() {
        val a = Host.setup(ar)
        val (_, list) = modelSheet(a)
        val download = Host.row(list, yasin.title).findViewById<TextView>(R.id.download)
        download.performClick()
        // stepUntil is needed here because the stream of download updates can keep a full idle
        // busy.
        assertTrue(stepUntil { subtitle(list).startsWith("بينزل") })
        // While a download runs, its button shows the cancel label.
        assertEquals(a.getString(R.string.cancel), download.text.toString())
        download.performClick()
        // Waits on the clock and then idles, so the cancelled worker and its row updates can
        // settle.
        Thread.sleep(500); Host.idleUntil(500) { false }
        assertEquals(null, LocalModels.downloads.value[yasin.id])
        assertFalse(LocalModels.isInstalled(a, yasin.id))
        assertTrue(download.text.startsWith("نزّل"))
        // Cancelling leaves nothing under models; if the folder is missing, orEmpty treats it as
        // empty.
        assertEquals(emptyList<String>(), File(a.filesDir, "models").list().orEmpty().toList())

        // A refused request, an archive without the model file, one that escapes its folder.
        val zip = { name: String -> java.io.ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry(name)); it.write(1) } }.toByteArray() }
        // Three bad replies, each paired with the message expected on the row and in the report.
        // Host.serving points the download endpoint at a local server for each one.
        for ((code, body, msg) in listOf(Triple(404, ByteArray(0), "HTTP 404"),
            Triple(200, zip("ar-yasin/other.txt"), "archive has no ar-yasin/model.onnx"),
            Triple(200, zip("../evil.txt"), "bad entry ../evil.txt"))) {
            Host.serving({ _, _ -> Triple(code, emptyMap(), body) }) {
                download.performClick()
                // Clicking the download button again after a failure starts a new attempt.
                assertTrue(Host.idleUntil { LocalModels.downloads.value[yasin.id] is LocalModels.Dl.Failed })
            }
            // A short idle lets the row redraw with the failure before its subtitle is read.
            Host.idleUntil(300) { false }
            assertTrue(subtitle(list), subtitle(list).startsWith(a.getString(R.string.model_failed, msg)))
            val report = ErrorLog.list(a).first()
            assertEquals("download", report.kind)
            assertTrue(report.error, report.error.contains(msg))
        }
        // The "../evil.txt" entry must not leave a file in the app's files folder or in models.
        assertFalse(File(a.filesDir, "evil.txt").exists() || File(a.filesDir, "models/evil.txt").exists())
    }
}
