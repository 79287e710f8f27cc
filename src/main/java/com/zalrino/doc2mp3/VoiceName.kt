/*
 * Maps a TextToSpeech Voice to its name, for use as a function value.
 */
package com.zalrino.doc2mp3

import android.speech.tts.Voice

internal object VoiceName : Function1<Voice, CharSequence>  {
    override fun invoke(it: Voice): CharSequence  = it.name
}
