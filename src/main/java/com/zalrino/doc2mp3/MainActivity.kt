/*
 * Runs the whole flow of turning a picked or shared document into audio on one activity that swaps
 * four panels: home with recents, setup of voice, speed, pitch, quality and language, conversion
 * progress, and the result with a built-in player. render() picks the panel from the shared
 * ConversionState plus the view model's open document and viewed recent, so state changes move the
 * screen, not button handlers. Setup controls write straight into Prefs and redraw on each change,
 * and convert builds a ConvertService request and starts it as a foreground service. The result
 * player talks to PlaybackService through a MediaController connected in onStart and released in
 * onStop, and a 500 ms ticker keeps the seek bar current while a result is shown.
 */
package com.zalrino.doc2mp3

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.zalrino.doc2mp3.databinding.ActivityMainBinding
import com.zalrino.doc2mp3.databinding.ItemRecentBinding
import com.zalrino.doc2mp3.ui.Fmt
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    private lateinit var pool: TtsPool
    /**
     * The voice selection in effect. It is loaded from Prefs in onCreate and reset to an all-null
     * choice (Auto) whenever its engine, model or key is no longer usable.
     */
    private lateinit var choice: VoiceChoice

    /** The one ViewModel: extraction / analysis of the picked document — plus
     * “currently viewing” a recent when arriving without having converted. */
    internal val vm: MainVm by viewModels()

    /**
     * Id of the visible panel, one of the companion constants. It starts at -1 so the first render
     * always applies visibility.
     */
    private var screen = -1
    /**
     * Main-thread handler that runs the player ticker.
     */
    private val ui = Handler(Looper.getMainLooper())

    // ---- session player ---------------------------------------------------
    private var controller: MediaController? = null
    /**
     * Pending or completed connection to the playback session. It is non-null from connectPlayer
     * until onStop or a failed connect, and it serves both to skip duplicate connects and to
     * recognise stale callbacks.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * The item on the result card. Null means no card, which also stops the ticker from
     * rescheduling itself.
     */
    private var shown: History.Item? = null
    /**
     * True while a finger is on the seek slider, so ticker updates do not move the thumb under it.
     */
    private var userSeeking = false
    /**
     * Set by a recent's play button, or by togglePlay before a controller exists. It is consumed
     * once playback is started, either by renderResult or by the connect callback.
     */
    private var autoPlay = false

    companion object {
        /**
         * Panel ids held in screen and chosen by render().
         */
        private const val HOME       = 0
        private const val SETUP      = 1
        private const val PROGRESS   = 2
        private const val RESULT     = 3
    }

    // ---- pickers & notifications -----------------------------------------
    private val pickDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) openDoc(uri, null)
    }
    /**
     * Launched only from the convert button, and only on API 33+ when notifications are not yet
     * granted.
     */
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        startConvert() // granted or denied: convert anyway
    }

    // ---- lifecycle --------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Prefs and the TTS pool must exist before loadChoice and the setup methods, which read
        // both.
        prefs = Prefs(this)
        pool = TtsPool(this)
        choice = loadChoice()

        // These only wire listeners and initial control values; panel visibility is left to
        // render().
        setupHome()
        setupSetup()
        setupProgress()
        setupResult()

        // Back on Setup drops the document and on Result closes it, so both return to the
        // state-derived panel. On other panels the callback turns itself off, re-dispatches so the
        // default handling runs, then turns back on for later presses.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (screen) {
                    SETUP  -> { stopSample(); vm.clear() }
                    RESULT -> closeResult()
                    else   -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })

        // There is always a single state (machine + document) and a single
        // screen derived from it — which also runs on recreation, so a
        // conversion finished while the activity was gone appears directly
        // in the result.
        lifecycleScope.launch {
            // The collectors run only while the activity is started and are cancelled on stop, so
            // no view is touched in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { observeConversionState() }
                launch {
                    // Each source redraws Setup. These are analysis finishing (which also
                    // refreshes the voice card, since the detected language changes the predicted
                    // voice), any preference change, and conversion starting or ending.
                    // distinctUntilChanged plus drop(1) skip the value present at subscription and
                    // fire only on real transitions.
                    merge(
                        vm.analysis.map { it.finished }.distinctUntilChanged().drop(1).onEach { refreshVoiceCard() }.map { Unit },
                        prefs.changes,
                        ConversionState.state.map { it is ConversionState.Running }.distinctUntilChanged().drop(1).map { Unit }
                    ).collect { renderSetup() }
                }
            }
        }

        // Only on a fresh start, so a recreated activity does not handle the same launch intent a
        // second time.
        if (savedInstanceState == null) handleIncoming(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Files opened or shared while the activity already exists arrive here instead of through
        // onCreate.
        handleIncoming(intent)
    }

    override fun onResume() {
        super.onResume()
        // Engines, models or keys may have changed while away, for example after leaving for the
        // TTS settings. An unusable choice falls back to Auto.
        if (!choiceAvailable(choice)) {
            setChoice(VoiceChoice(null, null, null, null))
        }
        refreshVoiceCard()
        // An open voice sheet reloads its engine list for the same reason.
        sheet?.takeIf { it.isShowing() }?.refreshEngines()
        // Recents and the error count can change while away, so Home is redrawn.
        if (screen == HOME) renderHome()
    }

    override fun onStart() {
        super.onStart()
        // Reconnects the player released in onStop, and restarts the ticker if a result card is
        // still shown.
        connectPlayer()
        if (shown != null) { ui.removeCallbacks(ticker); ui.post(ticker) }
    }

    override fun onStop() {
        super.onStop()
        // Stops any sample and drops the session controller. Clearing controllerFuture makes a
        // late connect callback treat itself as stale.
        stopSample()
        ui.removeCallbacks(ticker)
        controller?.removeListener(controllerListener)
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
    }

    override fun onDestroy() {
        // The pool's engines are shut down here; onCreate builds a new pool on the next creation.
        pool.shutdown()
        super.onDestroy()
    }

    // ---- incoming: file manager / share sheet -----------------------------
    private fun handleIncoming(i: Intent?) {
        // VIEW carries the file in data and SEND carries it in EXTRA_STREAM. API 33 added the
        // typed getter, and older releases use the deprecated one. Any other action, or an intent
        // without a URI, returns early.
        val uri = when (i?.action) {
            Intent.ACTION_VIEW -> i?.data
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33)
                i?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") i?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        } ?: return
        // The intent's MIME type is passed on, while the in-app picker passes null.
        openDoc(uri, i?.type)
    }

    private fun openDoc(uri: Uri, mime: String?) {
        // A file delivered while a conversion is running is ignored.
        if (ConversionState.state.value is ConversionState.Running) return
        // vm.open suspends, so it runs in the lifecycle scope and is cancelled with the activity.
        lifecycleScope.launch {
            // Picking moves to a new file, so leave any viewed result.
            vm.viewing.value = null
            // A non-null result is a message to show; null means the document opened.
            val err = vm.open(uri, mime)
            // The Running check is repeated because a conversion may have started while open() was
            // suspended. Setting Idle then would replace the Running state.
            if (err != null) toast(err)
            else if (ConversionState.state.value !is ConversionState.Running) {
                // Not converting: settle the state so the screen follows the new document.
                ConversionState.set(ConversionState.Idle)
            }
        }
    }

    // ---- engine state → screen --------------------------------------------
    internal fun render(s: ConversionState) {
        // Cancelled becomes a toast and is replaced by Idle at once, so a later render never
        // repeats the message. This call leaves the panels untouched.
        if (s is ConversionState.Cancelled) { // shows once, then disappears
            toast(getString(R.string.cancelled))
            ConversionState.set(ConversionState.Idle)
            return
        }
        // Converting → Progress; the result/failure → Result; a viewed
        // recent → Result; a prepared document → setup; otherwise Home.
        val next = when {
            s is ConversionState.Running -> PROGRESS
            s is ConversionState.Done || s is ConversionState.Failed -> RESULT
            // Reached only for states other than Running, Done and Failed, so a viewed recent
            // never covers a live or finished conversion.
            vm.viewing.value != null -> RESULT // arrived at a result from a recent
            vm.doc.value != null -> SETUP
            else -> HOME
        }
        // Visibility and per-panel cleanup run only when the panel changes. Leaving Setup stops
        // the sample, leaving Progress forgets the ETA baseline, and leaving Result stops the
        // ticker and forgets the shown item.
        if (next != screen) {
            screen = next
            b.home.root.isVisible = next == HOME
            b.setup.root.isVisible = next == SETUP
            b.progress.root.isVisible = next == PROGRESS
            b.result.root.isVisible = next == RESULT
            b.progress.progWave.isAnimating = next == PROGRESS
            if (next != SETUP) stopSample()
            if (next != PROGRESS) etaStart = null
            if (next != RESULT) { ui.removeCallbacks(ticker); shown = null }
            if (next == HOME) renderHome()
            if (next == SETUP) refreshVoiceCard()
        }
        // Content is refreshed on every call, even when the panel stays. Home has no branch: it is
        // drawn on entry, in onResume and after a missing recent is removed.
        when (next) {
            SETUP    -> renderSetup()
            // The cast holds because PROGRESS is chosen only for Running.
            PROGRESS -> renderProgress(s as ConversionState.Running)
            RESULT   -> renderResult(s)
        }
    }

    // ========================================================================
    // Home
    // ========================================================================
    private fun setupHome() {
        b.home.pickCard.setOnClickListener { pick() }
        b.home.btnErrors.setOnClickListener { openErrors(null) }
    }

    /**
     * Passes the entry id to ErrorsActivity. Home and the success result pass null.
     */
    private fun openErrors(id: String?) =
        startActivity(Intent(this, ErrorsActivity::class.java).putExtra(ErrorsActivity.EXTRA_ID, id))

    private fun pick() {
        // Only PDF, DOCX and plain text can be picked, matching the three TextExtractor kinds
        // handled in renderSetup.
        pickDoc.launch(arrayOf(
            "application/pdf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "text/plain"))
    }

    private fun renderHome() {
        // The errors button appears only when ErrorLog has entries.
        b.home.btnErrors.isVisible = ErrorLog.count(this) > 0
        // At most six recents are shown, and the list is rebuilt from scratch on each call.
        val recent = History.list(this).take(6)
        b.home.recentTitle.isVisible = recent.isNotEmpty()
        b.home.recentList.removeAllViews()
        recent.forEach { item ->
            val row = ItemRecentBinding.inflate(layoutInflater, b.home.recentList, false)
            row.title.text = item.title
            // Positions holds milliseconds, so dividing by 1000 gives whole seconds for the clock
            // format. A saved position under one second counts as none.
            val resumeAt = Positions.get(this, item.uri) / 1000
            row.duration.text = if (resumeAt > 0)
                getString(R.string.resume_at, Fmt.clock(resumeAt), Fmt.clock(item.seconds))
            else
                Fmt.duration(this, item.seconds)
            row.root.setOnClickListener { openHistory(item, false) }
            row.play.setOnClickListener { openHistory(item, true) }
            b.home.recentList.addView(row.root)
        }
    }

    /** Views a recent inline. Deleted/moved file → a clear message + remove
     * it from the list. */
    private fun openHistory(item: History.Item, play: Boolean) {
        // The file is probed by opening it read-only. A null descriptor or any exception counts as
        // missing, and use closes the descriptor at once.
        val alive = try { contentResolver.openFileDescriptor(item.uri, "r")?.use { true } ?: false } catch (_: Exception) { false }
        if (!alive) {
            toast(getString(R.string.recent_missing))
            History.remove(this, item.uri)
            renderHome()
            return
        }
        // Remembered so that renderResult, or the connect callback if no controller exists yet,
        // starts playback once.
        autoPlay = play
        vm.viewing.value = item // renderResult reads the item and switches the screen to RESULT
    }

    // ========================================================================
    // Setup: document + voice
    // ========================================================================
    private fun setupSetup() {
        b.setup.btnBack.setOnClickListener { stopSample(); vm.clear() }
        b.setup.voiceCard.setOnClickListener { openVoiceSheet() }
        b.setup.voiceWarn.setOnClickListener { openVoiceSheet() }
        b.setup.btnSample.setOnClickListener { toggleSample() }

        // Stored rate is clamped to 0.5–2 and pitch to 0.5–1.5, then each is rounded to one
        // decimal before reaching the slider, because Material's Slider rejects values off its
        // range or step. For example, a stored rate of 1.25 becomes 1.3.
        b.setup.sliderRate.value = prefs.rate.coerceIn(0.5f, 2f).round1()
        // Every move writes the preference and redraws Setup at once.
        b.setup.sliderRate.addOnChangeListener { _, v, _ -> prefs.rate = v; renderSetup() }
        b.setup.sliderPitch.value = prefs.pitch.coerceIn(0.5f, 1.5f).round1()
        b.setup.sliderPitch.addOnChangeListener { _, v, _ -> prefs.pitch = v; renderSetup() }

        // Quality is stored as an index into Prefs.KBPS: 1 is high, 2 is small, and anything else
        // is normal (0).
        b.setup.quality.check(when (prefs.quality) {
            1 -> b.setup.qHigh.id; 2 -> b.setup.qSmall.id; else -> b.setup.qNormal.id
        })
        // The toggle group also reports the button being unchecked; only the checked one (on) is
        // saved.
        b.setup.quality.addOnButtonCheckedListener { _, id, on ->
            if (on) {
                prefs.quality = when (id) { b.setup.qHigh.id -> 1; b.setup.qSmall.id -> 2; else -> 0 }
                renderSetup()
            }
        }

        // Language is stored as "ar", "en" or "auto", and any other value shows as Auto.
        b.setup.langGroup.check(when (prefs.lang) {
            "ar" -> b.setup.langAr.id; "en" -> b.setup.langEn.id; else -> b.setup.langAuto.id
        })
        b.setup.langGroup.addOnButtonCheckedListener { _, id, on ->
            if (on) {
                prefs.lang = when (id) { b.setup.langAr.id -> "ar"; b.setup.langEn.id -> "en"; else -> "auto" }
                renderSetup()
                // Language decides which voice the engine would pick, so the card is refreshed
                // too.
                refreshVoiceCard()
            }
        }
        // Menu ids 0, 1 and 2 map to Auto, Arabic and English. The menu only checks the matching
        // button, leaving the group listener above to save and redraw.
        b.setup.chipLang.setOnClickListener { v ->
            PopupMenu(this, v).apply {
                menu.add(0, 0, 0, R.string.lang_auto)
                menu.add(0, 1, 1, R.string.lang_ar)
                menu.add(0, 2, 2, R.string.lang_en)
                setOnMenuItemClickListener {
                    b.setup.langGroup.check(when (it.itemId) { 1 -> b.setup.langAr.id; 2 -> b.setup.langEn.id; else -> b.setup.langAuto.id })
                    true
                }
            }.show()
        }
        b.setup.advHeader.setOnClickListener {
            val open = !b.setup.advBox.isVisible
            b.setup.advBox.isVisible = open
            // The chevron turns to 180° when the advanced box opens and back to 0 when it closes.
            b.setup.advChevron.animate().rotation(if (open) 180f else 0f).setDuration(180).start()
        }
        b.setup.btnTtsSettings.setOnClickListener { VoiceSheet.openTtsSettings(this) }
        // Ask for the notification permission first; the conversion starts either way.
        b.setup.btnConvert.setOnClickListener {
            // Only API 33+ has the runtime notification permission. Below that, or once granted,
            // conversion starts directly.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
            else startConvert()
        }
    }

    /** The effective language: explicit beats auto. */
    private fun effectiveLang(): String = when (prefs.lang) {
        "ar" -> "ar"; "en" -> "en"
        else -> if (vm.analysis.value.arabic == false) "en" else "ar"
    }

    /**
     * Redraws the whole Setup panel from vm.doc, vm.analysis and Prefs. It returns at once without
     * a document, so any flow emission may call it.
     */
    private fun renderSetup() {
        val s = b.setup
        val doc = vm.doc.value ?: return
        val a = vm.analysis.value

        s.fileName.text = doc.name
        // Each extractor kind gets a label and a tint, shared by the type text and the file icon.
        val (kindText, tint) = when (doc.kind) {
            TextExtractor.Kind.PDF -> "PDF" to R.color.pdf_red
            TextExtractor.Kind.DOCX -> "DOCX" to R.color.indigo
            TextExtractor.Kind.TXT -> "TXT" to R.color.text2
        }
        s.fileType.text = kindText
        s.fileType.setTextColor(ContextCompat.getColor(this, tint))
        s.fileIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, tint))

        if (!a.finished) {
            s.analyzeBar.isVisible = true
            s.fileStats.isVisible = true
            // While the page count is still 0, the bar stays indeterminate and only the analyzing
            // text shows.
            if (a.pages > 0) {
                // Real progress instead of an indeterminate bar; the bar is
                // hidden for a moment while it leaves indeterminate mode.
                if (s.analyzeBar.isIndeterminate) {
                    s.analyzeBar.isInvisible = true
                    s.analyzeBar.isIndeterminate = false
                    s.analyzeBar.isVisible = true
                }
                // Pages done are scaled to thousandths with integer division: 3 of 12 pages gives
                // 3 * 1000 / 12 = 250.
                s.analyzeBar.setProgressCompat(a.pagesDone * 1000 / a.pages, true)
                s.fileStats.text = getString(R.string.analyzing_pages, Fmt.n(a.pagesDone), Fmt.n(a.pages))
            } else {
                s.fileStats.text = getString(R.string.analyzing)
            }
        } else {
            s.analyzeBar.isVisible = false
            val parts = buildList {
                if (a.pages > 0) add(getString(R.string.pages, Fmt.n(a.pages)))
                // From 1,000 words the count is rounded to thousands, so 12,400 words shows 12 and
                // 1,500 shows 2. Below 1,000 the exact count shows.
                if (a.words > 0) add(if (a.words >= 1000) getString(R.string.words_k, Fmt.n(Math.round(a.words / 1000.0)))
                else getString(R.string.words, Fmt.n(a.words)))
            }
            s.fileStats.text = parts.joinToString(" · ")
            // When both counts are zero the stats line is hidden.
            s.fileStats.isVisible = parts.isNotEmpty()
        }

        // Estimate from the extracted words; before extraction it says
        // “waiting…” instead of guessing.
        val est = estimateSeconds()
        // After analysis with no words there is no estimate and the chip is hidden. During
        // analysis it shows the waiting text.
        s.chipEstimate.isVisible = est != null || !a.finished
        s.chipEstimate.text = if (est != null) getString(R.string.estimate, Fmt.about(this, est))
        else getString(R.string.estimate_wait)

        // effectiveLang treats an undetected language (arabic still null) as Arabic. Under Auto,
        // only a document confirmed as non-Arabic gives English.
        val langName = getString(if (effectiveLang() == "ar") R.string.lang_ar else R.string.lang_en)
        s.chipLang.text = when {
            // Three chip texts: a manual choice, an auto-detected language, or detection still
            // pending.
            prefs.lang != "auto" -> getString(R.string.lang_chip_manual, langName)
            a.arabic != null -> getString(R.string.lang_chip_auto, langName)
            else -> getString(R.string.lang_chip_pending)
        }

        s.fileError.text = a.error
        s.fileError.isVisible = a.error != null

        s.txtSpeed.text = getString(R.string.speed_value, Fmt.dec1(s.sliderRate.value))
        s.txtPitch.text = getString(R.string.speed_value, Fmt.dec1(s.sliderPitch.value))
        // prefs.quality indexes KBPS directly.
        val kbps = Prefs.KBPS[prefs.quality]
        s.txtQuality.text = if (est != null) {
            // Seconds times kbps divided by 8 and 1024. For example, 1,200 s at 64 gives 9.375,
            // shown with one decimal as 9.4. A value of 25.6 would be rounded to 26.
            val bytes = est * kbps / 8.0 / 1024.0
            getString(R.string.quality_size, Fmt.n(kbps), Fmt.n(if (bytes < 10) Math.round(bytes * 10) / 10.0 else Math.round(bytes).toDouble()))
        } else getString(R.string.quality_kbps, Fmt.n(kbps))

        // Convert stays disabled while the analysis reports an error or a conversion runs. An
        // unfinished analysis does not block it.
        val ready = a.error == null && ConversionState.state.value !is ConversionState.Running
        s.btnConvert.isEnabled = ready
        s.btnConvert.alpha = if (ready) 1f else 0.5f
    }

    private fun estimateSeconds(): Long? {
        val words = vm.analysis.value.words
        if (words <= 0) return null
        // Words divided by words per minute times the rate (never below 0.3), times 60. For
        // example, 3,000 English words at rate 1.0 give 3000 / 150 * 60 = 1,200 s, and in Arabic
        // at rate 1.5 give 3000 / 172.5 * 60 ≈ 1,043 s.
        val wpm = if (effectiveLang() == "ar") 115.0 else 150.0
        return (words / (wpm * prefs.rate.coerceAtLeast(0.3f)) * 60).toLong()
    }

    // ---- voice selection ---------------------------------------------------
    private fun loadChoice(): VoiceChoice = VoiceChoice(
        prefs.engine, prefs.voice,
        prefs.voiceTitle, prefs.voiceLang
    ).let { if (it.engine != null && choiceAvailable(it)) it else VoiceChoice(null, null, null, null) }

    /** Whether the chosen voice can still be used: an installed local model,
     * a cloud engine with a key, or an installed system engine. */
    private fun choiceAvailable(c: VoiceChoice): Boolean {
        // A null engine is Auto and is always available. The local id needs a voice and an
        // installed model, the two cloud ids need a stored key, and any other id is checked as an
        // installed system engine.
        val engine = c.engine ?: return true
        return when (engine) {
            "doc2mp3.local" -> c.voice != null && LocalModels.isInstalled(this, c.voice)
            Cloud.AZURE, Cloud.GOOGLE -> Cloud.hasKey(this, engine)
            else -> Voices.isInstalled(this, engine)
        }
    }

    private fun setChoice(c: VoiceChoice) {
        choice = c
        // All four fields are persisted so loadChoice can rebuild the choice on the next launch.
        prefs.engine = c.engine; prefs.voice = c.voice; prefs.voiceTitle = c.title; prefs.voiceLang = c.lang
        refreshVoiceCard()
    }

    /** The concrete engine used by both the card and the inline sample. */
    private fun enginePkg(): String? = choice.engine ?: Voices.defaultEngine(this)
        ?: Voices.engines(this).firstOrNull()?.pkg

    /** The sample of the real text, if at hand in a matching language;
     * otherwise a generic line. */
    private fun sampleText(lang: String): String {
        // a.arabic null never equals a Boolean, so an undetected language always falls back to the
        // generic line.
        val a = vm.analysis.value
        if (a.sample.isNotBlank() && a.arabic == (lang == "ar")) return a.sample
        return getString(if (lang == "ar") R.string.sample_ar else R.string.sample_en)
    }

    /** The card shows what will play: a concrete voice → its name on its
     * engine; free (Auto) → the engine's predicted voice. */
    private fun refreshVoiceCard() {
        val s = b.setup
        // An unusable choice is reset first. setChoice calls back into this method, which then
        // draws the Auto card.
        if (!choiceAvailable(choice)) { setChoice(VoiceChoice(null, null, null, null)); return }
        // The offline package: no engine/TTS involved — its name on the card.
        if (choice.engine == "doc2mp3.local") {
            // Title from the model catalogue, else the saved title.
            s.voiceName.text = LocalModels.byId(choice.voice)?.title ?: choice.title
            s.voiceEngine.setText(R.string.local_engine_short)
            s.voiceWarn.isVisible = false
            return
        }
        if (Cloud.isCloud(choice.engine)) {
            val engine = choice.engine!!
            s.voiceName.text = Cloud.voice(engine, choice.voice)?.title ?: choice.title
            s.voiceEngine.setText(if (engine == Cloud.AZURE) R.string.cloud_azure_short else R.string.cloud_google_short)
            s.voiceWarn.isVisible = false
            return
        }
        // System engine path: the chosen package, else the default engine, else the first
        // installed one. The label falls back to the package name and then to a dash.
        val pkg = enginePkg()
        val label = Voices.engines(this).firstOrNull { it.pkg == pkg }?.label ?: pkg ?: "—"
        s.voiceName.text = when {
            choice.voice != null -> choice.title ?: choice.voice
            else -> getString(R.string.voice_card_auto)
        }
        s.voiceEngine.text = getString(R.string.voice_on_device, label)
        // Free selection: ask the engine which voice it would pick for the
        // card's language and name it. A failed prediction leaves the line as is.
        s.voiceWarn.isVisible = false
        // No engine at all warns as a failed one does.
        if (pkg == null) showVoiceWarning(effectiveLang(), null)
        // The engine callback may run after the user has moved on. The panel, engine and Auto
        // choice are therefore checked again, and a stale prediction is dropped.
        if (pkg != null && choice.voice == null) {
            val lang = effectiveLang()
            pool.with(pkg) { e ->
                showVoiceWarning(lang, e)
                // The first voice of the engine's ranked list for the language is named on the
                // card.
                val top = if (e != null) Voices.rank(Voices.forLang(e, lang), lang).firstOrNull() else null
                if (top != null && screen == SETUP && enginePkg() == pkg && choice.voice == null) {
                    s.voiceName.text = Voices.nameOf(top) ?: top.name
                    s.voiceEngine.text = getString(R.string.voice_card_predicted, label, Voices.langLabel(this, top.locale))
                }
            }
        }
    }

    /** Warns on the card when the engine failed, or has no on-device voice for Arabic. */
    private fun showVoiceWarning(lang: String, e: TextToSpeech?) {
        // Cases: with no engine, "engine failed" shows for any language. With an engine that has
        // no local Arabic voice and lang "ar", "no Arabic voice" shows. An engine with voices, or
        // lang "en" with none, hides the warning.
        val noVoices = when {
            e == null -> true
            else -> Voices.local(e, lang).isEmpty()
        }
        b.setup.voiceWarn.text = getString(
            if (e == null) R.string.engine_failed else R.string.no_arabic_voice)
        b.setup.voiceWarn.isVisible = noVoices && lang == "ar" || e == null
    }

    private fun openVoiceSheet() {
        stopSample()
        val needLocal = b.setup.voiceWarn.isVisible // nothing right now → open straight to the ready packages
        // The sheet gets getters for sample text, rate and pitch so it reads current values when
        // it plays. It also gets a setter for the choice, an optional starting engine, and a
        // callback that refreshes the card.
        sheet = VoiceSheet(this, pool, choice, effectiveLang(), { sampleText(it) }, { prefs.rate }, { prefs.pitch },
            { setChoice(it) },
            if (needLocal) "doc2mp3.local" else null,
        ) { refreshVoiceCard() } // lets the sheet refresh the card
            .also { it.show() }
    }

    // ---- voice listen ------------------------------------------------------
    private var sampleOn = false
    private var sheet: VoiceSheet? = null // live while open: engine changes feed it the refreshed list

    private fun toggleSample() {
        if (sampleOn) { stopSample(); return }
        // With no engine at all, a toast explains and nothing plays.
        val pkg = enginePkg() ?: return toast(getString(R.string.engine_failed))
        // A concrete voice speaks its own language; otherwise the effective one.
        val lang = choice.lang.takeIf { choice.voice != null } ?: effectiveLang()
        // The pool reports start and stop through the callback, which keeps the button, label and
        // wave in step.
        pool.sample(pkg, choice.voice, lang, prefs.rate, prefs.pitch, sampleText(lang)) { on -> setSampleUi(on) }
    }

    private fun setSampleUi(on: Boolean) {
        sampleOn = on
        b.setup.btnSample.setImageResource(if (on) R.drawable.ic_stop else R.drawable.ic_play)
        b.setup.txtSample.setText(if (on) R.string.stop_sample else R.string.listen_sample)
        b.setup.sampleWave.isAnimating = on
        b.setup.sampleWave.alpha = if (on) 1f else 0.45f
    }

    private fun stopSample() {
        // Guarded so the call is harmless before onCreate assigns the pool.
        if (::pool.isInitialized) pool.stopSample()
        if (sampleOn) setSampleUi(false)
    }

    // ---- convert -----------------------------------------------------------
    private fun startConvert() {
        // Does nothing without a document or with an analysis error, the same rule that disables
        // the button.
        val doc = vm.doc.value ?: return
        val a = vm.analysis.value
        if (a.error != null) return
        stopSample()

        // “Auto” with no usable voice converts with an installed offline
        // model of the real language; none installed → ask for a voice first.
        // A voice already chosen on the card is used as-is.
        if (choice.engine == null && b.setup.voiceWarn.isVisible) {
            // The visible warning is read as "Auto has no usable voice". The first catalogue model
            // of the effective language that is installed is chosen and saved as the choice.
            val lang = effectiveLang()
            val local = LocalModels.catalog.firstOrNull { it.lang == lang && LocalModels.isInstalled(this, it.id) }
            if (local == null) { toast(getString(R.string.need_voice_first)); openVoiceSheet(); return }
            setChoice(VoiceChoice("doc2mp3.local", local.id, local.title, local.lang))
        }

        // Convert from the extracted text file only if the analysis finished
        // and the file still exists; otherwise stop the analysis and convert
        // the original document.
        val textFile = a.textFile?.takeIf { a.finished && it.exists() }
        if (textFile == null) vm.stopAnalysis()

        // The extension is cut, characters not allowed in file names become underscores, and the
        // result is capped at 80 characters. For example, "Report: v2/final.pdf" gives "Report_
        // v2_final", and ".pdf" leaves a blank name, which becomes "audio".
        val title = doc.name.substringBeforeLast('.').replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80).ifBlank { "audio" }
        // A concrete voice with a known language overrides the Auto, ar or en preference.
        val lang = if (choice.voice != null && choice.lang != null) choice.lang!! else prefs.lang
        val request = ConvertService.Request(
            textFile ?: doc.file,
            if (textFile != null) TextExtractor.Kind.TXT else doc.kind,
            title, choice.engine, choice.voice, lang,
            prefs.rate, prefs.pitch, Prefs.KBPS[prefs.quality], textFile != null
        )
        // Running with progress -1 is set before the service starts. Progress then shows "…" at
        // once, and openDoc rejects new files meanwhile.
        ConversionState.set(ConversionState.Running(getString(R.string.stage_extract), -1, title = title))
        // startForegroundService requires the started service to move itself to the foreground
        // shortly after it starts.
        ContextCompat.startForegroundService(this, request.toIntent(this))
    }

    // ========================================================================
    // Progress: controlled % + stage word + doc preview
    // ========================================================================
    private fun setupProgress() {
        b.progress.btnCancel.setOnClickListener {
            // Cancelling is sent as an action to the same service.
            startService(Intent(this, ConvertService::class.java).setAction(ConvertService.ACTION_CANCEL))
            // No state change here: the screen does not flip until the real
            // Cancelled state arrives in render() (shown once, then Home).
        }
    }

    /**
     * Time in ms and progress at the first update at or above 150. It is cleared when leaving
     * Progress, so each run measures afresh.
     */
    private var etaStart: Pair<Long, Int>? = null

    private fun renderProgress(s: ConversionState.Running) {
        val p = b.progress
        p.progTitle.text = s.title
        // Progress counts thousandths, where 1000 is done and -1 is unknown. The ring gets 0 for
        // -1, and the percent divides by 10, so 437 shows as 43.
        p.ring.setProgressCompat(s.progress.coerceAtLeast(0), true)
        p.percent.text = if (s.progress < 0) "…" else "${Fmt.n(s.progress / 10)}٪"
        p.stage.text = s.stage
        p.detail.text = Fmt.digits(s.detail)
        p.detail.isVisible = s.detail.isNotEmpty()

        // The preview is trimmed and wrapped in quotes with a trailing ellipsis.
        p.preview.text = if (s.preview.isBlank()) "" else "«" + s.preview.trim() + "…»"
        p.preview.isVisible = s.preview.isNotBlank()

        // Rough ETA, shown only once the progress rate has been measured
        // for a while.
        val now = System.currentTimeMillis()
        var eta = ""
        // The remaining time is elapsed time scaled by the progress still to go over the progress
        // made. For example, with a baseline at 200 and 260 reached 12 s later, 12000 * 740 / 60 /
        // 1000 gives 148 s. Fewer than 3 thousandths or 8 s of data shows nothing.
        if (s.progress >= 150) {
            val base = etaStart ?: ((now to s.progress).also { etaStart = it })
            val dp = s.progress - base.second
            val dt = now - base.first
            if (dp >= 3 && dt > 8_000) eta = getString(R.string.remaining, Fmt.duration(this, dt * (1000 - s.progress) / dp / 1000))
        }
        p.remaining.text = eta
        p.remaining.isVisible = eta.isNotEmpty()
    }

    // ========================================================================
    // Result + integrated player
    // ========================================================================
    private fun setupResult() {
        b.result.btnClose.setOnClickListener { closeResult() }
        b.result.btnPlayPause.setOnClickListener { togglePlay() }
        // The seek is applied on release, not while dragging. For the playing item the controller
        // seeks; otherwise the position is saved so the next play starts there.
        b.result.seek.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) { userSeeking = true }
            override fun onStopTrackingTouch(slider: Slider) {
                userSeeking = false
                val ms = (slider.value * 1000).toLong()
                val item = shown
                if (isShownCurrent()) controller?.seekTo(ms)
                else if (item != null) Positions.set(this@MainActivity, item.uri.toString(), ms)
                updatePlayerUi()
            }
        })
    }

    /** Leaves the result; render() then recomputes the screen from the state. */
    private fun closeResult() {
        // After Done the document is dropped and Idle set, so the next render lands on Home. After
        // Failed only Idle is set and the document is kept, so it lands on Setup for a retry. A
        // viewed recent only clears viewing.
        val s = ConversionState.state.value
        ui.removeCallbacks(ticker)
        shown = null
        vm.viewing.value = null
        val dismiss = s is ConversionState.Done
        if (dismiss) vm.clear()
        if (dismiss || s is ConversionState.Failed) ConversionState.set(ConversionState.Idle)
    }

    private fun renderResult(s: ConversionState) {
        val r = b.result
        // One source for the card: the converted session's item, one viewed
        // from recents, or null on failure (no file to play/share).
        val item = when (s) {
            is ConversionState.Done -> History.Item(s.uri, s.title, s.seconds, s.location, skipped = s.skipped)
            is ConversionState.Failed -> null
            else -> vm.viewing.value
        }
        // Failure card: warning icon and message, no player. Retry returns to Setup with the
        // document, and "pick other" clears everything to Home and opens the picker.
        if (item == null) {
            val msg = (s as? ConversionState.Failed)?.message ?: ""
            r.resultIcon.setImageResource(R.drawable.ic_warning)
            r.resultIcon.imageTintList = ColorStateList.valueOf(0xFFE09A1C.toInt())
            r.resultIcon.setPadding(dp(14), dp(14), dp(14), dp(14))
            r.resultTitle.setText(R.string.failed_title)
            r.resultMessage.text = msg
            r.resultMessage.isVisible = true
            r.playerCard.isVisible = false
            r.skipBanner.isVisible = false
            r.savedIn.isVisible = false
            r.confetti.isVisible = false
            r.btnPrimary.setText(R.string.try_again)
            r.btnPrimary.icon = null
            r.btnPrimary.setOnClickListener { ConversionState.set(ConversionState.Idle) }
            r.btnSecondary.setText(R.string.pick_other)
            r.btnSecondary.icon = null
            r.btnSecondary.setOnClickListener { ConversionState.set(ConversionState.Idle); vm.clear(); pick() }
            // Copies the logged error's text, or the message if there is no entry.
            val logId = (s as? ConversionState.Failed)?.logId
            // The copy button appears only when the failure has a log entry. The log button always
            // appears and opens that entry.
            r.btnAnother.isVisible = logId != null
            r.btnAnother.setText(R.string.copy_error)
            r.btnAnother.setIconResource(R.drawable.ic_copy)
            r.btnAnother.setOnClickListener {
                val entry = logId?.let { id -> ErrorLog.get(this, id) }
                ErrorsActivity.copyText(this, entry?.text ?: msg)
            }
            r.btnLog.isVisible = true
            r.btnLog.setOnClickListener { openErrors(logId) }
            return
        }

        // ---- success: one continuous card --------------------------------
        r.btnAnother.setText(R.string.convert_another)
        r.btnAnother.icon = null
        r.btnAnother.setOnClickListener { closeResult(); pick() }
        // After success the log button appears only when parts were skipped, and it opens the full
        // log.
        r.btnLog.isVisible = item.skipped > 0
        r.btnLog.setOnClickListener { openErrors(null) }
        r.resultIcon.setImageResource(R.drawable.ic_check_circle)
        r.resultIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.success))
        r.resultIcon.setPadding(0, 0, 0, 0)
        r.confetti.isVisible = true
        r.resultTitle.setText(R.string.done_title)
        r.resultMessage.text = Fmt.duration(this, item.seconds)

        r.playerCard.isVisible = true
        r.playerTitle.text = item.title
        r.skipBanner.text = getString(R.string.done_skipped_banner, Fmt.n(item.skipped))
        r.skipBanner.isVisible = item.skipped > 0
        // “Saved in” only with a known location.
        r.savedIn.text = getString(R.string.saved_in, item.location)
        r.savedIn.isVisible = item.location.isNotBlank()

        r.btnPrimary.setText(R.string.share)
        r.btnPrimary.setIconResource(R.drawable.ic_share)
        r.btnPrimary.setOnClickListener { share(item.uri) }
        r.btnSecondary.setText(R.string.open_other)
        r.btnSecondary.setIconResource(R.drawable.ic_open)
        r.btnSecondary.setOnClickListener {
            // Pause our own playback before handing the file to another player.
            if (isShownCurrent()) controller?.pause()
            updatePlayerUi()
            openExternal(item.uri)
        }
        r.btnAnother.isVisible = true // success: choosing another file from here

        // Redrawing the same item keeps the slider where it is; a different item resets it.
        val sameItem = shown?.uri == item.uri
        shown = item
        if (!sameItem) { // reset the seek only if the file changed
            // At least 1, so a zero-length item still gives the slider a non-empty range.
            r.seek.valueTo = item.seconds.coerceAtLeast(1).toFloat()
            r.seek.value = 0f
        }
        updatePlayerUi()
        ui.removeCallbacks(ticker)
        ui.post(ticker) // polling only while the result is visible

        // If the controller is still connecting, autoPlay stays set and the connect callback
        // starts playback instead.
        if (autoPlay && controller != null) {
            autoPlay = false
            // Toggling an item that is already playing would pause it, hence the check.
            if (!(isShownCurrent() && controller!!.isPlaying)) togglePlay()
        }
    }

    // ---- session player (MediaSessionService) -----------------------------
    private val controllerListener = object : Player.Listener {
        // Any player event redraws the controls; a playback error only shows a toast.
        override fun onEvents(player: Player, events: Player.Events) = updatePlayerUi()
        override fun onPlayerError(error: PlaybackException) = toast(getString(R.string.player_error))
    }

    private fun connectPlayer() {
        // Only one connection at a time; a pending or connected future is reused.
        if (controllerFuture != null) return
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // A local reference: onStop may null or replace the field before
        // the connection completes.
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        future.addListener({
            // Stale connect (onStop since, or onStart reconnected a new
            // future): not the current one → drop this result.
            if (controllerFuture !== future) return@addListener
            // A failed connection is logged, leaves controller null and drops its future, so a
            // later togglePlay connects again.
            val c = try { future.get() } catch (e: Exception) { AppLog.e("player", "connect failed", e); controllerFuture = null; null }
                ?: return@addListener
            controller = c
            c.addListener(controllerListener)
            updatePlayerUi()
            // A play request made before the connection completed is honoured here.
            if (autoPlay && shown != null) {
                autoPlay = false
                if (!(isShownCurrent() && c.isPlaying)) togglePlay()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun isShownCurrent(): Boolean {
        val item = shown ?: return false
        // The session's current media id is compared with the shown URI string. Any other track,
        // or no controller, counts as not current.
        return controller?.currentMediaItem?.mediaId == item.uri.toString()
    }

    /** Play a recent / the new MP3 — always one track. */
    private fun togglePlay() {
        val item = shown ?: return
        // Without a controller, the request is remembered and a connection started, and the
        // connect callback plays once ready.
        val c = controller ?: run {
            autoPlay = true
            connectPlayer()
            return
        }
        // Playing pauses; ended restarts from 0; idle prepares then plays; any other paused state
        // just plays.
        if (isShownCurrent()) {
            if (c.isPlaying) c.pause()
            else if (c.playbackState == Player.STATE_ENDED) { c.seekTo(0); c.play() }
            else if (c.playbackState == Player.STATE_IDLE) { c.prepare(); c.play() }
            else c.play()
        } else {
            // Another track is replaced by this item, starting at its saved position in ms.
            c.setMediaItem(PlaybackService.item(item.uri, item.title), Positions.get(this, item.uri))
            c.prepare()
            c.play()
        }
        updatePlayerUi()
    }

    private fun updatePlayerUi() {
        // Uses the controller when it holds this item; otherwise it uses the stored length and
        // saved position. Times are in ms, so a position of 83,500 in 300,000 puts the slider at
        // 83.5 of 300 and the wave at about 0.278.
        val item = shown ?: return
        val r = b.result
        val c = controller
        val current = isShownCurrent()
        // The !! holds because isShownCurrent is false without a controller.
        val playing = current && c!!.isPlaying
        r.btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        r.playerWave.isAnimating = playing

        // Media3 reports a non-positive duration until it is known, so seconds * 1000 from the
        // item is used meanwhile.
        val dur = if (current && c!!.duration > 0) c.duration else item.seconds * 1000
        val pos = (if (current) c!!.currentPosition else Positions.get(this, item.uri)).coerceIn(0, dur.coerceAtLeast(0))
        r.seek.valueTo = (dur / 1000f).coerceAtLeast(1f)
        if (!userSeeking) r.seek.value = (pos / 1000f).coerceIn(0f, r.seek.valueTo)
        r.playerWave.played = if (dur > 0) pos / dur.toFloat() else 0f
        r.playerTime.text = Fmt.clock(pos / 1000) + " / " + Fmt.clock(dur / 1000)
    }

    /**
     * Reposts itself every 500 ms while an item is shown. render and closeResult remove it, onStop
     * stops it and onStart restarts it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updatePlayerUi()
            if (shown != null) ui.postDelayed(this, 500)
        }
    }

    private fun openExternal(uri: Uri) {
        try {
            // The read grant lets the other app open the content URI.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.no_player))
        }
    }

    /**
     * Shares the MP3 through the system chooser, granting read access on the URI.
     */
    private fun share(uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).setType("audio/mpeg")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()
    /**
     * Converts dp to pixels: 14 at density 2.5 gives 35.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Rounds to one decimal, halves up, so 1.25 becomes 1.3.
     */
    private fun Float.round1(): Float = Math.round(this * 10) / 10f
}
