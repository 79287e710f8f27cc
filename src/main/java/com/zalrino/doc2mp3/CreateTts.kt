package com.zalrino.doc2mp3

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred

/**
 * The init status completes ready; a second completion would be ignored.
 */
private suspend fun ConvertService.createTts(
    pkg: String,
    ready: CompletableDeferred<Int>
) = TextToSpeech(applicationContext, { ready.complete(it) }, pkg)
