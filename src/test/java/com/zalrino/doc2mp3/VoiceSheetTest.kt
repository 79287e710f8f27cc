/*
 * Checks the voice card and the voice sheet of the setup screen against the stub engine
 * TtsEngineShadow, whose label and package appear in the expected texts. The first test shows the
 * card's engine line for an English document, then sets up an Arabic text. It opens the sheet and
 * checks the engine chips, the voice rows for each language chip, the install and settings
 * hand-offs, and that picking a voice closes the sheet and saves it to Prefs. The second test
 * plays samples through ShadowTextToSpeech and checks that the button text or icon changes to
 * stop, then goes back when speaking ends.
 */
package com.zalrino.doc2mp3

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import com.zalrino.doc2mp3.stubs.TtsEngineShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceSheetTest {
    /**
     * An Arabic text with two sentences, used by both tests.
     */
    private val ar = "هذا نص عربي قصير للتجربة. فيه جملتان على الأقل."

    /** J4: the card predicts the engine's voice for the detected language; the sheet lists engines, slices by language, picks. */
    @Test fun sheetListsEnginesFiltersAndPicks() {
        // Long enough that the setup screen shows before the analysis finds the language.
        val en = Host.launch(Host.view(Docs.docx(Host.app.cacheDir, "en.docx", *Array(3000) { "A short English document, paragraph \$it." }))).get()
        // The card names the stub engine together with the Arabic word for English.
        assertTrue(Host.idleUntil { en.findViewById<TextView>(R.id.voiceEngine).text.toString() == "${TtsEngineShadow.LABEL} · إنجليزي" })
        val a = Host.setup(ar)
        val name = a.findViewById<TextView>(R.id.voiceName)
        val engine = a.findViewById<TextView>(R.id.voiceEngine)
        // The voice name is set asynchronously, so the test waits for it.
        assertTrue(Host.idleUntil { name.text == "العربية" })
        assertEquals("${TtsEngineShadow.LABEL} · عربي", engine.text.toString())
        assertFalse(a.findViewById<View>(R.id.voiceWarn).isShown)

        a.findViewById<View>(R.id.voiceCard).performClick()
        val sheet = Host.dialog()
        // The chips list device voices, the stub engine marked as default, and two cloud engines.
        assertEquals(listOf("أصوات على الجهاز", "${TtsEngineShadow.LABEL} (الافتراضي)", "Azure (سحابي)", "Google Cloud (سحابي)"),
            Host.texts(sheet.findViewById<ChipGroup>(R.id.engineChips)))
        val list = sheet.findViewById<View>(R.id.voiceList)
        assertTrue(Host.idleUntil { Host.texts(list).isNotEmpty() })
        // For Arabic the list shows the automatic row and one voice. Switching the chip to English
        // changes it to the automatic row and two voices.
        assertEquals(listOf("تلقائي", "عربي ١"), Host.rowTitles(list))
        Host.chip(sheet, R.id.langChips, "en")
        assertTrue(Host.idleUntil { Host.rowTitles(list) == listOf("تلقائي", "إنجليزي ١", "إنجليزي ٢") })

        // Install voice data and system settings hand off to the engine and to Settings.
        sheet.findViewById<View>(R.id.btnInstallData).performClick()
        val install = shadowOf(Host.app).nextStartedActivity
        // The install intent targets the stub engine's package.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA to TtsEngineShadow.PACKAGE, install.action to install.`package`)
        sheet.findViewById<View>(R.id.btnSysSettings).performClick()
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(Host.app).nextStartedActivity.action)

        // Picking a row closes the sheet, shows the voice on the card and stores its id in Prefs.
        Host.row(list, "إنجليزي ٢").performClick()
        Host.idleUntil { !sheet.isShowing }
        assertFalse(sheet.isShowing)
        assertEquals("إنجليزي ٢", name.text.toString())
        assertEquals(Prefs(a).voice, "en-us-x-espeak-local")
    }

    /** J5: the inline listen button and a sheet row speak their sample through the system engine, then end. */
    @Test fun samplesSpeakThroughTheEngineAndEnd() {
        val a = Host.setup(ar)
        val txt = a.findViewById<TextView>(R.id.txtSample)
        a.findViewById<View>(R.id.btnSample).performClick()
        // While the sample plays the button offers to stop it, and it returns to "listen" once the
        // engine finishes.
        assertEquals("وقّف العيّنة", txt.text.toString())
        assertTrue(Host.idleUntil { txt.text.toString() == "اسمع عيّنة" })
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The inline sample speaks the start of the document text.
        assertTrue(engine.lastSpokenText.startsWith("هذا نص عربي"))

        a.findViewById<View>(R.id.voiceCard).performClick()
        val sheet = Host.dialog()
        val list = sheet.findViewById<View>(R.id.voiceList)
        Host.chip(sheet, R.id.langChips, "en")
        assertTrue(Host.idleUntil { Host.rowTitles(list).size == 3 })
        val play = Host.row(list, "إنجليزي ٢").findViewById<ImageButton>(R.id.play)
        play.performClick()
        // The row's icon is stop while its sample plays and play again afterwards.
        assertEquals(R.drawable.ic_stop, shadowOf(play.drawable).createdFromResId)
        assertTrue(Host.idleUntil { shadowOf(play.drawable).createdFromResId == R.drawable.ic_play })
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals(a.getString(R.string.sample_en), shadowOf(tts).lastSpokenText)
        // The row's sample speaks the English sample string with that row's own voice.
        assertEquals("en-us-x-espeak-local", tts.voice.name)
    }
}
