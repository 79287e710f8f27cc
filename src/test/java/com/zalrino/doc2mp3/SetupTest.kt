/*
 * Opens a 600-word Arabic text and changes each setup option in turn: speed, the language button,
 * the language chip's menu, quality and pitch. Each change is checked at once against the
 * estimate, speed and size lines, with no wait in between. The activity is then recreated, and the
 * test checks that the same lines come back and that Prefs holds every chosen value.
 */
package com.zalrino.doc2mp3

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import com.zalrino.doc2mp3.ui.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** J3: the setup options change the estimate and size lines, are kept in Prefs and survive a restart. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private fun s(id: Int, vararg args: Any) = Host.app.getString(id, *args)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Builds the "about N minutes" estimate from three nested resources, the way the screen
     * formats it.
     */
    private fun about(min: Int) = s(R.string.estimate, s(R.string.dur_about, s(R.string.dur_m, Fmt.n(min))))

    @Test fun optionsChangeEstimateAndSizeAndSurviveRecreate() {
        // One word followed by a space, 600 times, gives exactly 600 words.
        val c = Host.launch(Host.view(Docs.txt(Host.app.cacheDir, "doc.txt", "كلمة ".repeat(600))))
        var a = c.get()
        check(Host.idleUntil { a.vm.analysis.value.finished && a.findViewById<View>(R.id.btnConvert).isShown })
        // 600 Arabic words at 115 a minute.
        assertEquals(about(5), text(a, R.id.chipEstimate))

        // At rate 2 the estimate is 600 / (115 × 2) ≈ 2.6 minutes, shown as about 3.
        a.findViewById<Slider>(R.id.sliderRate).value = 2f
        assertEquals(about(3), text(a, R.id.chipEstimate))
        assertEquals(s(R.string.speed_value, Fmt.dec1(2f)), text(a, R.id.txtSpeed))

        // Picking Arabic by hand changes the chip from auto-detected to manual.
        a.findViewById<View>(R.id.langAr).performClick()
        assertEquals(s(R.string.lang_chip_manual, s(R.string.lang_ar)), text(a, R.id.chipLang))
        // The chip's menu: English, 150 words a minute.
        a.findViewById<View>(R.id.chipLang).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 2 is English. At rate 2 the estimate is 600 / (150 × 2) = 2 minutes.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(2))
        assertEquals(s(R.string.lang_chip_manual, s(R.string.lang_en)), text(a, R.id.chipLang))
        assertEquals(about(2), text(a, R.id.chipEstimate))

        // 120 s at 128 kbps is 1.9 MB.
        a.findViewById<View>(R.id.qHigh).performClick()
        // At 128 kbps, 120 s is 128000 × 120 / 8 = 1,920,000 bytes, shown as 1.9 MB.
        assertEquals(s(R.string.quality_size, Fmt.n(128), Fmt.n(1.9)), text(a, R.id.txtQuality))

        // The advanced box is hidden until its header is clicked.
        a.findViewById<View>(R.id.advHeader).performClick()
        assertTrue(a.findViewById<View>(R.id.advBox).isShown)
        a.findViewById<Slider>(R.id.sliderPitch).value = 1.3f
        // Pitch uses the same one-decimal format as speed.
        assertEquals(s(R.string.speed_value, Fmt.dec1(1.3f)), text(a, R.id.txtPitch))
        a.findViewById<View>(R.id.btnTtsSettings).performClick()
        // The engine settings button hands off to the system TTS settings screen.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).nextStartedActivity.action)

        // The activity is rebuilt from the same controller, and the old reference is replaced.
        a = c.recreate().get()
        // The looper runs for a second so the restored choices reach the views.
        Host.idleUntil(1_000) { false }
        assertEquals(R.id.langEn, a.findViewById<MaterialButtonToggleGroup>(R.id.langGroup).checkedButtonId)
        assertEquals(listOf(s(R.string.lang_chip_manual, s(R.string.lang_en)), about(2), s(R.string.quality_size, Fmt.n(128), Fmt.n(1.9))),
            listOf(text(a, R.id.chipLang), text(a, R.id.chipEstimate), text(a, R.id.txtQuality)))
        val p = Prefs(Host.app)
        // High quality is stored as 1, alongside the manual language, rate and pitch.
        assertEquals(listOf("en", 2f, 1.3f, 1), listOf(p.lang, p.rate, p.pitch, p.quality))
    }
}
