package com.zalrino.doc2mp3

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The "selected document" holder for the Home screen: the copied-out file, its
 * background-extracted plain text, word count + language detection, and a text sample.
 *
 * Also holds the history item being viewed in [viewing].
 */
class MainVm(app: Application) : AndroidViewModel(app) {

    /** A conversion from history, handed from the History screen to the Listening screen. */
    val viewing = MutableStateFlow<History.Item?>(null)

    init {
        // Drop leftover cache temp files from an earlier run, but never while a conversion is running.
        if (ConversionState.state.value !is ConversionState.Running) {
            cache.listFiles()
                ?.filter { it.isFile && (it.name.startsWith("doc_") || it.name.startsWith("text_") || it.name.startsWith("input_")) }
                ?.forEach { it.delete() }
        }
    }

    data class Doc(val uri: Uri, val name: String, val kind: TextExtractor.Kind, val file: File)

    /** Analysis progress and result for the current document. */
    data class Analysis(
        val pagesDone: Int = 0,
        val pages: Int = 0,
        val words: Int = 0,
        val arabic: Boolean? = null,
        val textFile: File? = null,
        val sample: String = "",
        /** User-facing failure reason when the document can't be read. */
        val error: String? = null,
        val finished: Boolean = false,
    )

    private val _doc = MutableStateFlow<Doc?>(null)
    val doc: StateFlow<Doc?> = _doc
    private val _analysis = MutableStateFlow(Analysis())
    val analysis: StateFlow<Analysis> = _analysis
    private val cache: File get() = getApplication<Application>().cacheDir
    private var job: Job? = null

    /**
     * Copy the picked document into a private cache file and start analysis.
     *
     * @return a user-facing error message, or null on success.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun open(uri: Uri, mime: String?): String? {
        val app = getApplication<Application>()
        val name = try {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (e: Exception) {
            null
        } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document"
        val kind = TextExtractor.kindOf(name, mime ?: app.contentResolver.getType(uri))
            ?: return app.getString(R.string.err_unsupported, name)
        val file = try {
            withContext(Dispatchers.IO) {
                // The "doc_" prefix lets the init cleanup remove this file if it is left behind.
                File(cache, "doc_${System.currentTimeMillis()}.${kind.name.lowercase()}").also { out ->
                    app.contentResolver.openInputStream(uri)!!.use { input ->
                        FileOutputStream(out).use { output -> input.copyTo(output) }
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.e("open", "copy failed", e)
            return app.getString(R.string.err_read_file)
        }
        // Runs only after the copy succeeds, so a failed open keeps the previous document; it
        // cancels the old analysis and deletes its files first.
        clear()
        _doc.value = Doc(uri, name, kind, file)
        analyze(file, kind)
        return null
    }

    private fun analyze(file: File, kind: TextExtractor.Kind) {
        val ctx = getApplication<Application>()
        _analysis.value = Analysis()
        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                val pages = TextExtractor.extract(ctx, file, kind) { done, total ->
                    // Only PDFs report a page count.
                    _analysis.value = _analysis.value.copy(pagesDone = done, pages = if (kind == TextExtractor.Kind.PDF) total else 0)
                }
                val fullText = TextPrep.clean(pages.joinToString("\n\n"))
                // Fewer than 20 letters counts as no readable text.
                if (fullText.count { it.isLetter() } < 20) {
                    _analysis.value = _analysis.value.copy(error = ctx.getString(R.string.err_no_text), finished = true)
                    return@launch
                }
                // The "text_" prefix lets the init cleanup remove this file if it is left behind.
                val textFile = File(cache, "text_${System.currentTimeMillis()}.txt").also { it.writeText(fullText) }
                _analysis.value = _analysis.value.copy(
                    words = Regex("\\S+").findAll(fullText).count(),
                    arabic = TextPrep.looksArabic(fullText),
                    textFile = textFile,
                    sample = sampleOf(fullText),
                    finished = true,
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation from stopAnalysis or clear ends the job instead of
                // being caught as a failure below.
                throw e
            } catch (e: UserFacingException) {
                _analysis.value = _analysis.value.copy(error = e.message, finished = true)
            } catch (t: Throwable) {
                AppLog.e("analyze", "failed", t)
                // Other failures end with no error message and no textFile.
                _analysis.value = _analysis.value.copy(finished = true)
            }
        }
    }

    /** First sentences of the text, about 240 characters, capped at 300. */
    private fun sampleOf(text: String): String {
        // The split point follows the end punctuation, so each sentence keeps its own mark. Only
        // the first 600 characters are considered.
        val sentences = text.take(600).split(Regex("(?<=[.!?؟…])\\s+"))
        return buildString {
            for (s in sentences) {
                // The first sentence is always taken, even past 240. With sentences of 200 and 60
                // characters, 200 + 1 + 60 = 261 > 240, so only the first is kept.
                if (length + s.length > 240 && isNotEmpty()) break
                append(s).append(' ')
            }
        }.trim().take(300)
    }

    fun stopAnalysis() {
        if (job?.isActive == true) {
            job?.cancel()
            // Marks analysis finished with whatever page progress was reached; textFile stays
            // null.
            _analysis.value = _analysis.value.copy(finished = true)
        }
    }

    /** Drop the current document and its extracted-text temp file. */
    fun clear() {
        job?.cancel()
        job = null
        // The files are deleted while their references are still held, before the state is reset.
        _doc.value?.file?.delete()
        _analysis.value.textFile?.delete()
        _doc.value = null
        _analysis.value = Analysis()
    }

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }
}
