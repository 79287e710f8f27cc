/*
 * Speech for the stand-ins (the device's TTS engine, the cloud services): Debian's espeak-ng
 * writes the WAV, Debian's lame encodes MP3. Nothing here is canned: a failing tool is an error.
 */
package com.zalrino.doc2mp3.stubs

import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

object Speech {

    /**
     * Speaks [text] into [wav] with the espeak-ng [voice] ("ar", "en-us"). [rate] 1 is 175 words
     * per minute; [pitch] 1 is espeak-ng's 50 (of 0–99).
     */
    fun wav(text: String, voice: String, rate: Float, pitch: Float, wav: File) {
        wav.delete()
        val wpm = (175 * rate).roundToInt().coerceIn(80, 450)
        val p = (50 * pitch).roundToInt().coerceIn(0, 99)
        run(text, "espeak-ng", "-b", "1", "-v", voice, "-s", "$wpm", "-p", "$p", "-w", wav.path, "--stdin")
        if (wav.length() <= 44) throw IOException("espeak-ng wrote no audio for voice $voice")
    }

    /** [text] as MP3 bytes at [kbps], resampled to [khz] when given. */
    fun mp3(text: String, voice: String, rate: Float, pitch: Float, kbps: Int, khz: Int? = null): ByteArray {
        val wav = File.createTempFile("speech", ".wav")
        val mp3 = File(wav.path.removeSuffix(".wav") + ".mp3")
        try {
            wav(text, voice, rate, pitch, wav)
            val resample = if (khz != null) listOf("--resample", "$khz") else emptyList()
            run("", *(listOf("lame", "--quiet", "-t", "-m", "m", "-b", "$kbps") + resample + listOf(wav.path, mp3.path)).toTypedArray())
            return mp3.readBytes().also { if (it.isEmpty()) throw IOException("lame wrote nothing") }
        } finally { wav.delete(); mp3.delete() }
    }

    private fun run(input: String, vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        p.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) }
        val out = p.inputStream.use { String(it.readBytes()) }
        if (p.waitFor() != 0) throw IOException("${cmd[0]} failed: $out")
    }
}
