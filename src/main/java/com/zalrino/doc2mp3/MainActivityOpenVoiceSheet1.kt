package com.zalrino.doc2mp3

/**
 * Function object that forwards a tag to the activity's sampleText.
 */
internal class MainActivityOpenVoiceSheet1(private val activity: MainActivity) : (String) -> String {
    override fun invoke(tag: String): String = activity.sampleText(tag)
}
