/*
 * Builds and drives a bottom-sheet voice picker with three sources: a system text-to-speech
 * engine's installed voices, locally downloadable models and cloud voices. show() sets up the
 * dialog and starts following download progress, then refreshEngines() fills the engine chips and
 * provider list and calls loadVoices(). loadVoices() sends the list to one of three builders
 * depending on the engine being browsed. The shared state is the browsed engine, the language
 * slice, a load token and the model rows, and every chip change reloads the list from them.
 * Tapping a row passes a VoiceChoice to onPick and dismisses the sheet, while play buttons preview
 * through the pool.
 */
package com.zalrino.doc2mp3

import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalrino.doc2mp3.databinding.ItemModelBinding
import com.zalrino.doc2mp3.databinding.ItemProviderBinding
import com.zalrino.doc2mp3.databinding.ItemVoiceBinding
import com.zalrino.doc2mp3.databinding.SheetVoicesBinding
import com.zalrino.doc2mp3.ui.Fmt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Voice picker as a bottom sheet: lists the voices of the engine being
 * browsed, sliced by language, together with the local models, the cloud
 * voices and an "install a voice engine" list.
 */
class VoiceSheet(
    private val act: AppCompatActivity,
    private val pool: TtsPool,
    private val current: VoiceChoice,
    private val bookLang: String,
    private val sampleText: (String) -> String,
    private val rate: () -> Float,
    private val pitch: () -> Float,
    private val onPick: (VoiceChoice) -> Unit,
    /** Open directly on this engine's voices. */
    private val startEngine: String? = null,
    private val onClosed: () -> Unit = {},
) {
    // Inflated once at construction; every reload reuses these same views, so each builder empties
    // its container before refilling it.
    private val b = SheetVoicesBinding.inflate(act.layoutInflater)
    private val dlg = BottomSheetDialog(act)
    // Ordered as the local engine, then the system engines, then the two cloud entries;
    // buildProviders reads this list to decide which providers count as installed.
    private var engines: List<Voices.Engine> = emptyList()

    /** engine whose voices this sheet is presently BROWSING (separate from the
     *  book's current selection in [current]); powers the in-sheet engine chips. */
    private var browsing: String? = null
    // Bumped by every loadVoices() and on dismiss; an engine callback that finds its captured
    // value stale returns early. Example: browse engine A (token 1), switch to B (token 2) before
    // A answers; A's callback sees 1 != 2 and adds nothing.
    private var loadToken = 0
    // The chips supply "ar", "en" or "all"; if bookLang is something else, no chip starts checked
    // but the filters still use it.
    private var lang: String = bookLang   // shown language slice (chips above the list)

    fun isShowing() = dlg.isShowing

    fun show() {
        dlg.setContentView(b.root)
        // Opens at full height, and skipping the collapsed state means a drag down dismisses
        // rather than stopping halfway.
        dlg.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        dlg.behavior.skipCollapsed = true
        // Stops any preview, invalidates pending voice loads through the token, stops following
        // downloads, then tells the caller.
        dlg.setOnDismissListener {
            pool.stopSample()
            loadToken++
            dlJob?.cancel()   // stop following downloads once the sheet is gone
            onClosed()
        }
        // Tries the explicit start engine, then the book's engine, then the system default;
        // refreshEngines() corrects a value that is null or no longer listed.
        browsing = startEngine ?: current.engine ?: Voices.defaultEngine(act)
        // Re-bind model rows whenever a download ticks, so progress and the
        // installed state update live instead of only when something is redrawn.
        dlJob = act.lifecycleScope.launch {
            // modelRows is filled only while the local engine is listed, because loadVoices()
            // clears it, so ticks while another engine is shown rebind nothing.
            LocalModels.downloads.collect {
                modelRows.forEach { (id, r) -> LocalModels.byId(id)?.let { bindModel(r, it) } }
            }
        }
        // Built once per show; refreshEngines() may run again later but rebuilds only the engine
        // chips.
        buildLangChips()
        refreshEngines()
        // Opens the voice-data installer of the browsed engine, or any installer when none is set;
        // with no handler it falls back to that package's store page, or the Google engine's page
        // when browsing is null.
        b.btnInstallData.setOnClickListener {
            val pkg = browsing
            try {
                act.startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                    .also { i -> if (pkg != null) i.setPackage(pkg) })
            } catch (e: android.content.ActivityNotFoundException) {
                openUrl("market://details?id=" + (pkg ?: "com.google.android.tts"))
            }
        }
        b.btnSysSettings.setOnClickListener { openTtsSettings(act) }
        dlg.show()
    }

    /** Rebuild the engine set and selected chip (install state changed, etc.). */
    fun refreshEngines() {
        // The system engines come first so they can serve as the fallback below.
        val system = Voices.engines(act)
        engines = listOf(Voices.Engine("doc2mp3.local", act.getString(R.string.local_engine))) +
            system +
            listOf(Voices.Engine(Cloud.AZURE, act.getString(R.string.cloud_azure)),
                Voices.Engine(Cloud.GOOGLE, act.getString(R.string.cloud_google)))
        // Covers a browsed engine that was uninstalled since the last refresh: the first system
        // engine is used, or the local engine when none exists.
        if (browsing == null || engines.none { it.pkg == browsing }) {
            browsing = system.firstOrNull()?.pkg ?: "doc2mp3.local"
        }
        // Single-select chips: which engine's voices the sheet lists.
        val defPkg = Voices.defaultEngine(act)
        b.engineChips.setOnCheckedStateChangeListener(null)   // don't react to the refill
        b.engineChips.removeAllViews()
        for (e in engines) {
            val chip = Chip(act).apply {
                id = View.generateViewId()
                tag = e.pkg
                // Marks the system default engine so it can be told apart in the chip row.
                text = if (e.pkg == defPkg) "${e.label} (${act.getString(R.string.sheet_default_engine)})" else e.label
                isCheckable = true
                isChecked = e.pkg == browsing
                styleChip()
            }
            b.engineChips.addView(chip)
        }
        // Switching the checked chip loads that engine's voices.
        b.engineChips.setOnCheckedStateChangeListener { group, ids ->
            val pkg = ids.firstOrNull()?.let { id -> group.findViewById<Chip>(id)?.tag as? String }
            // The group reports no id when a chip is unchecked, so pkg is null and nothing
            // happens; re-reporting the same engine does not reload, and any preview is stopped
            // because its row is about to be removed.
            if (pkg != null && pkg != browsing) { browsing = pkg; pool.stopSample(); loadVoices() }
        }
        // Must follow the engines assignment above, since the provider rows read it.
        buildProviders()
        loadVoices()
    }

    private fun buildLangChips() {
        // Language slice chips: Arabic, English, or everything the engine offers.
        val langs = listOf("ar" to act.getString(R.string.lang_ar),
            "en" to act.getString(R.string.lang_en_ar),
            "all" to act.getString(R.string.sheet_all_langs))
        for ((code, label) in langs) {
            b.langChips.addView(Chip(act).apply {
                id = View.generateViewId()
                tag = code
                text = label
                isCheckable = true
                isChecked = code == lang
                styleChip()
            })
        }
        // Same single-select pattern as the engine chips: an empty id list leaves lang unchanged,
        // and any checked chip reloads the list for its slice.
        b.langChips.setOnCheckedStateChangeListener { group, ids ->
            ids.firstOrNull()?.let { id -> group.findViewById<Chip>(id)?.tag as? String }?.let {
                lang = it; loadVoices()
            }
        }
    }

    /** The app's chip chrome: indigo when selected, surface color when not. */
    private fun Chip.styleChip() {
        // The first state set that matches wins, so checked chips get the first color and the
        // empty set covers every other state.
        chipBackgroundColor = android.content.res.ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(ContextCompat.getColor(act, R.color.indigo),
                ContextCompat.getColor(act, R.color.surface)))
        setTextColor(android.content.res.ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(android.graphics.Color.WHITE,
                ContextCompat.getColor(act, R.color.text))))
        chipStrokeColor = android.content.res.ColorStateList.valueOf(
            ContextCompat.getColor(act, R.color.outline))
        isCheckedIconVisible = false
        // Text size in scaled pixels.
        textSize = 14.5f
    }

    // Every reload clears the list, then branches: local models, cloud voices, an error note when
    // no engine is known, or an async query of a system engine.
    private fun loadVoices() {
        val pkg = browsing
        val token = ++loadToken
        // Clearing modelRows keeps download ticks from rebinding rows that are no longer attached.
        b.voiceList.removeAllViews(); modelRows.clear(); b.emptyNote.visibility = View.GONE
        // Voice-data installation only applies to system engines, so the button is hidden for the
        // local and cloud entries.
        b.btnInstallData.visibility =
            if (pkg == "doc2mp3.local" || Cloud.isCloud(pkg)) View.GONE else View.VISIBLE

        if (pkg == "doc2mp3.local") { b.loading.visibility = View.GONE; showModels(); return }
        if (Cloud.isCloud(pkg)) { b.loading.visibility = View.GONE; showCloud(pkg!!); return }
        if (pkg == null) { b.loading.visibility = View.GONE; b.emptyNote.setText(R.string.engine_failed); b.emptyNote.visibility = View.VISIBLE; return }

        b.loading.visibility = View.VISIBLE
        // The callback may run after the user has switched engine or closed the sheet, which is
        // what the token check guards against.
        pool.with(pkg) { tts ->
            if (token != loadToken) return@with
            b.loading.visibility = View.GONE
            if (tts == null) { b.emptyNote.setText(R.string.engine_failed); b.emptyNote.visibility = View.VISIBLE; return@with }

            val installed = Voices.local(tts)
            val all = if (lang == "all") installed else installed.filter { it.locale.language == lang }
            // With "all" there is no slice language, so previews use the book's language.
            val sampleLang = if (lang == "all") bookLang else lang

            // The automatic row carries a null voice and name, so it is marked selected only when
            // the book has no specific voice on that engine.
            addRow(VoiceChoice(pkg, null, null, sampleLang),
                act.getString(R.string.lang_auto), act.getString(R.string.sheet_auto_sub), sampleLang)
            Voices.named(act, all).forEach { nv ->
                addRow(VoiceChoice(pkg, nv.voice.name, nv.title, nv.voice.locale.language),
                    nv.title, nv.subtitle, nv.voice.locale.language)
            }
            // The automatic row stays in the list even when the engine has no voice for the slice.
            if (all.isEmpty()) { b.emptyNote.setText(R.string.sheet_no_voices); b.emptyNote.visibility = View.VISIBLE }
        }
    }

    /** A small explanatory paragraph for the voice list and dialogs. */
    private fun note(text: String): TextView {
        // Converts dp to pixels: at density 2.0 the top padding of 6 becomes 12 px.
        val d = act.resources.displayMetrics.density
        return TextView(act).apply {
            setText(text); setTextAppearance(R.style.T_Small)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPadding(0, (6 * d).toInt(), 0, (4 * d).toInt())
        }
    }

    /**
     * The cloud road's room: a note, then either a button that opens the key
     * dialog (no key yet) or the provider's voices plus a change-key control.
     */
    private fun showCloud(engine: String) {
        b.voiceList.addView(note(act.getString(
            if (engine == Cloud.AZURE) R.string.cloud_note_azure else R.string.cloud_note_google)))
        // Without a saved key the voices are not listed at all; the only action offered is the key
        // dialog.
        if (!Cloud.hasKey(act, engine)) {
            b.voiceList.addView(note(act.getString(R.string.cloud_need_key)).apply {
                setTextColor(ContextCompat.getColor(act, R.color.text))
            })
            b.voiceList.addView(MaterialButton(act).apply {
                setText(R.string.cloud_set_key)
                setTextColor(ContextCompat.getColor(act, R.color.on_amber))
                backgroundTintList = android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(act, R.color.amber))
                // A radius far larger than the button height gives a fully rounded pill shape.
                cornerRadius = (100 * act.resources.displayMetrics.density).toInt()
                setOnClickListener { keyDialog(engine) }
            })
            return
        }
        // Cloud voices are filtered by the same language slice, and each subtitle combines the
        // short language name with the voice note.
        Cloud.voices(engine).filter { lang == "all" || it.lang == lang }.forEach { v ->
            addRow(VoiceChoice(engine, v.id, v.title, v.lang), v.title,
                "${Voices.langShort(act, v.lang)} · ${v.note}", v.lang)
        }
        // Shown after the voice list so the key can be replaced once voices are visible.
        b.voiceList.addView(MaterialButton(act, null,
            com.google.android.material.R.attr.borderlessButtonStyle).apply {
            setText(R.string.cloud_change_key)
            setTextColor(ContextCompat.getColor(act, R.color.indigo))
            setOnClickListener { keyDialog(engine) }
        })
    }

    /** Guided key entry: plain steps, a save-and-test loop, region only where
     *  it matters (Azure). */
    private fun keyDialog(engine: String) {
        val isAzure = engine == Cloud.AZURE
        val pad = (24 * act.resources.displayMetrics.density).toInt()
        val col = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, (8 * act.resources.displayMetrics.density).toInt(), pad, 0)
        }
        col.addView(note(act.getString(if (isAzure) R.string.cloud_steps_azure else R.string.cloud_steps_google)))
        // Both fields open prefilled with what is already stored, so saving without edits keeps
        // the current values.
        val keyF = keyDialogField(R.string.cloud_key_hint, Cloud.key(act, engine))
        // The region field is built for both providers, but only Azure adds it to the layout and
        // reads its text.
        val regF = keyDialogField(R.string.cloud_region_hint, Cloud.region(act))
        col.addView(keyF)
        if (isAzure) col.addView(regF)
        MaterialAlertDialogBuilder(act)
            .setTitle(if (isAzure) R.string.cloud_azure else R.string.cloud_google)
            .setView(col)
            .setNeutralButton(R.string.cloud_how) { _, _ ->
                openUrl(if (isAzure)
                    "https://learn.microsoft.com/azure/ai-services/multi-service-resource?pivots=azportal"
                else "https://cloud.google.com/text-to-speech/docs/before-you-begin")
            }
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.cloud_save_test) { _, _ ->
                Cloud.setKey(act, engine, keyF.editText?.text?.toString() ?: "",
                    if (isAzure) regF.editText?.text?.toString() ?: "" else null)
                // Reloading first switches the sheet from the key prompt to the voice list once a
                // key exists; the test then runs on its own.
                loadVoices()
                testKey(engine)
            }
            .show()
    }

    private fun keyDialogField(hint: Int, value: String?): TextInputLayout =
        TextInputLayout(act).apply {
            setHint(act.getString(hint))
            addView(TextInputEditText(context).apply {
                // Forced left-to-right so the key reads in its own order even inside a
                // right-to-left layout; the visible-password type shows the characters instead of
                // masking them.
                setText(value); isSingleLine = true; textDirection = View.TEXT_DIRECTION_LTR
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            })
            setPadding(0, (8 * act.resources.displayMetrics.density).toInt(), 0, 0)
        }

    /** One real synthesis with the saved key: plain text outcome either way. */
    private fun testKey(engine: String) {
        // An empty or unsaved key skips the test and its toast.
        if (!Cloud.hasKey(act, engine)) return
        Toast.makeText(act, R.string.cloud_testing, Toast.LENGTH_SHORT).show()
        // Only the English slice tests in English; both "ar" and "all" test in Arabic.
        val testLang = if (lang == "en") "en" else "ar"
        val voice = Cloud.defaultVoice(engine, testLang)
        act.lifecycleScope.launch {
            // The success text or the user-facing text for a CloudError becomes the message; only
            // CloudError is caught here.
            val msg = try {
                withContext(Dispatchers.IO) {
                    Cloud.synth(act, engine, voice.id, act.getString(R.string.cloud_test_text), 1f, 1f)
                }
                act.getString(R.string.cloud_key_ok)
            } catch (e: Cloud.CloudError) {
                AppLog.e("cloud", "key test ${e.kind}: ${e.message}")
                Cloud.userMessage(act, e)
            }
            MaterialAlertDialogBuilder(act).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    // The local engine's room: downloadable voice models, with their rows
    // kept by id so download progress can re-bind them live.
    private val modelRows = HashMap<String, ItemModelBinding>()
    // Set in show() and cancelled on dismiss; it runs for as long as the sheet is open.
    private var dlJob: Job? = null

    private fun showModels() {
        b.voiceList.addView(TextView(act).apply {
            setText(R.string.local_note); setTextAppearance(R.style.T_Small)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPadding(0, (6 * act.resources.displayMetrics.density).toInt(), 0, 0)
        })
        // The model catalog is sliced by the same language rule as the other lists.
        val cat = LocalModels.catalog.filter { lang == "all" || it.lang == lang }
        cat.forEach { m ->
            val r = ItemModelBinding.inflate(act.layoutInflater, b.voiceList, false)
            r.title.text = m.title
            // Tapping an installed model picks it and closes the sheet; tapping an uninstalled one
            // starts its download unless one is already running.
            r.root.setOnClickListener {
                when {
                    LocalModels.isInstalled(act, m.id) -> {
                        pool.stopSample()
                        onPick(VoiceChoice("doc2mp3.local", m.id, m.title, m.lang))
                        dlg.dismiss()
                    }
                    // A download already in progress is left alone.
                    LocalModels.downloads.value[m.id] is LocalModels.Dl.Running -> Unit
                    else -> LocalModels.download(act, m)
                }
            }
            // The same button starts a download or cancels the running one, which is why bindModel
            // relabels it "Cancel" while running.
            r.download.setOnClickListener {
                if (LocalModels.downloads.value[m.id] is LocalModels.Dl.Running) LocalModels.cancel(m.id)
                else LocalModels.download(act, m)
            }
            r.play.setOnClickListener { sample(r.play, VoiceChoice("doc2mp3.local", m.id, m.title, m.lang), m.lang) }
            // After deletion the row is rebound at once, so it shows its download state without a
            // reload.
            r.delete.setOnClickListener {
                MaterialAlertDialogBuilder(act).setMessage(act.getString(R.string.model_delete_q, m.title))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        pool.stopSample(); LocalModels.delete(act, m.id); bindModel(r, m)
                    }.show()
            }
            // Registered by id so the download collector in show() can find and rebind this row.
            modelRows[m.id] = r
            bindModel(r, m)
            b.voiceList.addView(r.root)
        }
    }

    private fun bindModel(r: ItemModelBinding, m: LocalModels.Model) {
        val installed = LocalModels.isInstalled(act, m.id)
        val dl = LocalModels.downloads.value[m.id]
        // Bytes to whole mebibytes: 63,000,000 / 1,048,576 = 60.08, shown as 60.
        val mb = { bytes: Long -> Fmt.n(Math.round(bytes / 1048576.0)) }
        val base = Voices.langShort(act, m.lang) + " · " + m.note
        // Only an installed model can appear selected, even if the book still names a model that
        // was deleted.
        val selected = installed && current.engine == "doc2mp3.local" && current.voice == m.id
        r.check.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        r.root.strokeColor = ContextCompat.getColor(act, if (selected) R.color.indigo else R.color.outline)
        r.root.strokeWidth = ((if (selected) 2 else 1) * act.resources.displayMetrics.density).toInt()
        r.root.setCardBackgroundColor(ContextCompat.getColor(act, if (selected) R.color.indigo_soft else R.color.surface))
        r.play.backgroundTintList = android.content.res.ColorStateList.valueOf(
            ContextCompat.getColor(act, if (selected) R.color.surface else R.color.indigo_soft))
        r.play.visibility = if (installed) View.VISIBLE else View.GONE
        r.delete.visibility = if (installed) View.VISIBLE else View.GONE
        r.download.visibility = if (installed) View.GONE else View.VISIBLE
        when {
            installed -> {
                r.bar.visibility = View.GONE
                r.subtitle.text = base + " · " + act.getString(R.string.model_installed)
            }
            dl is LocalModels.Dl.Running -> {
                r.bar.visibility = View.VISIBLE
                if (dl.extracting) {
                    // The bar's mode changes only when it differs from the wanted one, and the bar
                    // is hidden for the switch and then shown again.
                    if (!r.bar.isIndeterminate) { r.bar.visibility = View.INVISIBLE; r.bar.isIndeterminate = true; r.bar.visibility = View.VISIBLE }
                    r.subtitle.setText(R.string.model_extracting)
                } else {
                    if (r.bar.isIndeterminate) { r.bar.visibility = View.INVISIBLE; r.bar.isIndeterminate = false; r.bar.visibility = View.VISIBLE }
                    // Progress is in thousandths; total is clamped to at least 1 so an unknown
                    // total of 0 cannot divide by zero. Example: 30 MB of 60 MB gives 500.
                    r.bar.setProgressCompat((dl.done * 1000 / dl.total.coerceAtLeast(1)).toInt(), true)
                    r.subtitle.text = act.getString(R.string.model_downloading, mb(dl.done), mb(dl.total))
                }
                // While running, the download button acts as cancel, matching its click handler.
                r.download.setText(R.string.cancel); r.download.icon = null
            }
            else -> {
                r.bar.visibility = View.GONE
                // A failed download keeps its error in the subtitle until a new attempt or install
                // changes the state.
                r.subtitle.text = if (dl is LocalModels.Dl.Failed) act.getString(R.string.model_failed, dl.message) else base
                r.download.text = act.getString(R.string.model_download, mb(m.bytes))
                r.download.setIconResource(R.drawable.ic_download)
            }
        }
    }

    private fun addRow(c: VoiceChoice, title: String, subtitle: String, sampleLang: String) {
        val r = ItemVoiceBinding.inflate(act.layoutInflater, b.voiceList, false)
        r.title.text = title; r.subtitle.text = subtitle
        // A book with no engine is compared against the system default engine. Example: engine
        // null and voice null mark the automatic row of the default engine.
        val sel = c.engine == (current.engine ?: Voices.defaultEngine(act)) && c.voice == current.voice
        r.check.visibility = if (sel) View.VISIBLE else View.INVISIBLE
        if (sel) { r.root.strokeColor = ContextCompat.getColor(act, R.color.indigo); r.root.strokeWidth = (2 * act.resources.displayMetrics.density).toInt()
            r.root.setCardBackgroundColor(ContextCompat.getColor(act, R.color.indigo_soft))
            r.play.backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(act, R.color.surface)) }
        // Any preview is stopped before the choice is handed back and the sheet closes.
        r.root.setOnClickListener { pool.stopSample(); onPick(c); dlg.dismiss() }
        r.play.setOnClickListener { sample(r.play, c, sampleLang) }
        b.voiceList.addView(r.root)
    }

    // Holds the one button currently showing a stop icon, so starting another preview can restore
    // this one.
    private var playingBtn: ImageButton? = null

    private fun sample(btn: ImageButton, c: VoiceChoice, sampleLang: String) {
        // Tapping the button that is already playing only stops the preview.
        if (playingBtn === btn) { pool.stopSample(); return }
        val engine = c.engine ?: return
        // On start, the previous button goes back to play and this one shows stop; on end or
        // failure this button resets, and the tracker is cleared only if it still points here.
        pool.sample(engine, c.voice, sampleLang, rate(), pitch(), sampleText(sampleLang)) { started ->
            if (started) { playingBtn?.setImageResource(R.drawable.ic_play); playingBtn = btn; btn.setImageResource(R.drawable.ic_stop) }
            else { btn.setImageResource(R.drawable.ic_play); if (playingBtn === btn) playingBtn = null }
        }
    }

    // ---- engine discovery ----
    private data class Provider(val pkg: String, @StringRes val name: Int, @StringRes val desc: Int, val url: String)

    // Matched against the discovered engines by package name to decide between the installed and
    // the get states.
    private val providers = listOf(
        Provider("com.google.android.tts", R.string.prov_google, R.string.prov_google_desc, "market://details?id=com.google.android.tts"),
        Provider("org.woheller69.ttsengine", R.string.prov_sherpa, R.string.prov_sherpa_desc, "https://f-droid.org/packages/org.woheller69.ttsengine/"),
        Provider("com.reecedunn.espeak", R.string.prov_espeak, R.string.prov_espeak_desc, "https://f-droid.org/packages/com.reecedunn.espeak/")
    )

    private fun buildProviders() {
        b.providerList.removeAllViews()
        for (p in providers) {
            val r = ItemProviderBinding.inflate(act.layoutInflater, b.providerList, false)
            r.name.setText(p.name); r.desc.setText(p.desc)
            val installed = engines.any { it.pkg == p.pkg }
            if (installed) {
                r.action.setText(R.string.sheet_installed)
                r.action.setIconResource(R.drawable.ic_check)
                r.action.backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(act, R.color.indigo_soft))
                r.action.setTextColor(ContextCompat.getColor(act, R.color.indigo))
                r.action.iconTint = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(act, R.color.indigo))
                r.action.setOnClickListener {
                    // Checking the matching engine chip fires the group listener, which loads that
                    // engine's voices.
                    for (i in 0 until b.engineChips.childCount) {
                        val chip = b.engineChips.getChildAt(i) as Chip
                        if (chip.tag == p.pkg) chip.isChecked = true
                    }
                }
            } else {
                r.action.setText(R.string.sheet_get)
                r.action.setIconResource(R.drawable.ic_download)
                r.action.iconTint = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(act, R.color.on_amber))
                r.action.setOnClickListener { openUrl(p.url) }
            }
            b.providerList.addView(r.root)
        }
    }

    private fun openUrl(u: String) {
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
        catch (_: android.content.ActivityNotFoundException) {
            if (u.startsWith("market://")) openUrl("https://play.google.com/store/apps/" + u.removePrefix("market://"))
        }
    }


    companion object {
        /** Install/enable Text-to-Speech in Settings. */
        fun openTtsSettings(act: AppCompatActivity) {
            // The TTS-specific screen is the right door for a person installing
            // voice data; fall back to general settings on devices without it.
            try {
                act.startActivity(Intent("com.android.settings.TTS_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // When even the general settings screen cannot open, the failure is swallowed and
                // nothing is shown.
                try { act.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) }
                catch (_: Exception) {}
            }
        }
    }
}
