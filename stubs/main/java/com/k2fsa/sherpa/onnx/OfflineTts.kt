/*
 * Stand-in for the on-device voice-model library (package com.k2fsa.sherpa.onnx), which no
 * registry serves here. Only what the app calls: the config it loads a model from, generate,
 * sampleRate and release. It speaks through Debian's espeak-ng using what the model folder holds:
 * the model file names the espeak-ng voice ("voice=ar"), and dataDir is the model's own
 * espeak-ng-data. Compiled with the main code; on a device the real library is.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Properties
import kotlin.math.roundToInt

class OfflineTtsVitsModelConfig(val model: String, val dataDir: String)
class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig)
class OfflineTtsConfig(val model: OfflineTtsModelConfig)

/** Mono samples in −1..1. */
class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(config: OfflineTtsConfig) {
    private val voice: String
    private val dataDir = File(config.model.vits.dataDir)

    init {
        val props = Properties().apply { File(config.model.vits.model).reader().use { load(it) } }
        voice = props.getProperty("voice") ?: throw IOException("model names no voice")
        // espeak-ng quietly falls back to the system data when --path is wrong.
        if (!File(dataDir, "phontab").isFile) throw IOException("no espeak-ng-data in $dataDir")
    }

    private val rate by lazy { generate(".").sampleRate }

    fun sampleRate(): Int = rate

    /** One speaker: [sid] is ignored. [speed] 1 is espeak-ng's 175 words per minute. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1f): GeneratedAudio {
        val wav = File.createTempFile("offline-tts", ".wav")
        try {
            val wpm = (175 * speed).roundToInt().coerceIn(80, 450)
            // espeak-ng keeps --path in a 160-byte buffer: a relative one from the model folder fits.
            val p = ProcessBuilder("espeak-ng", "--path=.", "-b", "1", "-v", voice,
                "-s", "$wpm", "-w", wav.path, "--stdin").directory(dataDir.parentFile).redirectErrorStream(true).start()
            p.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            val out = p.inputStream.use { String(it.readBytes()) }
            if (p.waitFor() != 0 || wav.length() <= 44) throw IOException("espeak-ng failed: $out")
            return read(wav.readBytes())
        } finally { wav.delete() }
    }

    fun release() {}

    /** espeak-ng writes 16-bit mono PCM. */
    private fun read(bytes: ByteArray): GeneratedAudio {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var rate = 0
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = b.getInt(pos + 4)
            if (id == "fmt ") {
                if (b.getShort(pos + 8).toInt() != 1 || b.getShort(pos + 22).toInt() != 16) throw IOException("not 16-bit PCM")
                rate = b.getInt(pos + 12)
            } else if (id == "data") {
                val n = (minOf(size.toLong() and 0xffffffffL, (bytes.size - pos - 8).toLong()) / 2).toInt()
                return GeneratedAudio(FloatArray(n) { b.getShort(pos + 8 + 2 * it) / 32768f }, rate)
            }
            pos += 8 + size + (size and 1)
        }
        throw IOException("no data in WAV")
    }
}
