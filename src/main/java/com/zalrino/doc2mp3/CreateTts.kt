package com.zalrino.doc2mp3

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred

/**
 * The init status completes ready; a second completion would be ignored. A null pkg binds the
 * default engine.
 */
internal suspend fun ConvertService.createTextToSpeech(
    pkg: String?,
    ready: CompletableDeferred<Int>
) = TextToSpeech(applicationContext, { ready.complete(it) }, pkg)
