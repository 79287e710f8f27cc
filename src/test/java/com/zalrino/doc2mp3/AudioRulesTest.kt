/*
 * Tests, under Robolectric, how WavReader turns WAV files into mono 16-bit samples at a requested
 * rate, and how ConvertService's private trySynth reports each outcome of one synthesis call. The
 * wav helper builds files byte by byte, so header quirks are set on purpose. The samples helper
 * streams a file through WavReader.stream and collects every value it emits. trySynth is reached
 * by reflection, with a fake engine whose synthesizeToFile writes the file and fires the listener
 * callbacks before it returns.
 */
package com.zalrino.doc2mp3

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** The rules the system-TTS conversion rests on: WavReader's formats and resampling, trySynth's outcomes. */
@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * Each test gets a fresh directory for its WAV files and synthesis output.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** A WAV file: RIFF header, an odd-sized LIST chunk, fmt (extensible when [sub] is given), data. */
    private fun wav(code: Int, ch: Int, rate: Int, bits: Int, data: ByteArray, sub: Int? = null, size: Long = data.size.toLong()): File {
        // Byte rate and block align follow from the arguments; for example, stereo 16-bit at 8000
        // Hz gives 32000 and 4.
        val fmt = ByteBuffer.allocate(if (sub != null) 40 else 16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(code.toShort()).putShort(ch.toShort()).putInt(rate).putInt(rate * ch * bits / 8)
            .putShort((ch * bits / 8).toShort()).putShort(bits.toShort())
        // The extensible tail is cbSize 22, the valid bits, a channel mask of 0 and the first two
        // bytes of the subformat; the remaining 14 bytes stay zero from allocate.
        if (sub != null) fmt.putShort(22).putShort(bits.toShort()).putInt(0).putShort(sub.toShort())
        // The sizes are the RIFF header (12), the LIST chunk (8 plus 4), the fmt header plus its
        // body, and the data header plus the samples.
        val b = ByteBuffer.allocate(12 + 12 + 8 + fmt.capacity() + 8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is written as 0, so the reader cannot rely on it.
        b.put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray())
        // The LIST chunk declares 3 bytes but 4 follow, because RIFF pads odd-sized chunks to an
        // even length; the reader must skip the pad byte to reach fmt.
        b.put("LIST".toByteArray()).putInt(3).put(byteArrayOf(1, 2, 3, 0))
        b.put("fmt ".toByteArray()).putInt(fmt.capacity()).put(fmt.array())
        // The Long 0xFFFFFFFF becomes -1 through toInt, which writes four 0xFF bytes.
        b.put("data".toByteArray()).putInt(size.toInt()).put(data)
        return tmp.newFile().apply { writeBytes(b.array()) }
    }

    /**
     * Only the first c values of each emitted buffer are real samples.
     */
    private fun samples(f: File, rate: Int): List<Int> {
        val out = mutableListOf<Int>()
        val n = WavReader.stream(f, rate) { s, c -> for (i in 0 until c) out += s[i].toInt() }
        // Stream's return value must equal the number of samples delivered to the callback.
        assertEquals(n, out.size.toLong())
        return out
    }

    /**
     * With 4 bytes, a Float is written as IEEE float bits and any other number as an Int; other
     * widths write nothing and leave zeros.
     */
    private fun le(vararg v: Number, bytes: Int) = ByteBuffer.allocate(v.size * bytes).order(ByteOrder.LITTLE_ENDIAN).apply {
        v.forEach { when (bytes) { 2 -> putShort(it.toShort()); 4 -> if (it is Float) putFloat(it) else putInt(it.toInt()) } } }.array()

    @Test
    fun wavFormatsBecomeMono16Bit() {
        assertEquals(WavReader.Format(22050, 2, 16, false), WavReader.readFormat(wav(1, 2, 22050, 16, ByteArray(8))))
        // 16-bit stereo is averaged to mono (truncating toward zero).
        assertEquals(listOf(2000, -2000), samples(wav(1, 2, 8000, 16, le(1000, 3000, -1000, -3001, bytes = 2)), 8000))
        // 8-bit is unsigned around 128.
        assertEquals(listOf(-32768, 0, 32512), samples(wav(1, 1, 8000, 8, byteArrayOf(0, -128, -1)), 8000))
        // 24- and 32-bit keep their two high bytes.
        assertEquals(listOf(0x1234, -292), samples(wav(1, 1, 8000, 24,
            byteArrayOf(0x56, 0x34, 0x12, 0xBA.toByte(), 0xDC.toByte(), 0xFE.toByte())), 8000))
        // Little-endian 0x12345678 keeps its high bytes 0x1234, and the 24-bit case above keeps
        // 0xFEDC, which is -292 as a signed short.
        assertEquals(listOf(0x1234), samples(wav(1, 1, 8000, 32, le(0x12345678, bytes = 4)), 8000))
        // Float, plain and inside WAVE_FORMAT_EXTENSIBLE, is clamped to -1..1.
        val floats = le(0.5f, 2f, -1f, bytes = 4)
        // Floats are scaled by 32767 and truncated: 0.5 gives 16383, 2 is clamped to 1 and gives
        // 32767, and -1 gives -32767.
        assertEquals(listOf(16383, 32767, -32767), samples(wav(3, 1, 8000, 32, floats), 8000))
        // Code 0xFFFE with subformat 3 must read exactly like plain code 3.
        assertEquals(listOf(16383, 32767, -32767), samples(wav(0xFFFE, 1, 8000, 32, floats, sub = 3), 8000))
        // An unknown data size (0xFFFFFFFF, as streaming writers leave it) reads to the end.
        assertEquals(listOf(7, 8, 9), samples(wav(1, 1, 8000, 16, le(7, 8, 9, bytes = 2), size = 0xFFFFFFFFL), 8000))
    }

    @Test
    fun resamplingKeepsLengthAndContinuesAcrossChunks() {
        // Constant input means every resampled value away from the start must also be 1000.
        val pcm = le(*Array(20_000) { 1000 }, bytes = 2)   // more than two 8192-frame chunks
        // Halving the rate turns 20000 frames into about 10000, with one frame of slack for
        // rounding.
        val down = samples(wav(1, 1, 44100, 16, pcm), 22050)
        assertTrue(down.size in 9_999..10_001)
        assertEquals(setOf(1000), down.drop(1).toSet())   // no click at the chunk boundaries
        val up = samples(wav(1, 1, 22050, 16, pcm), 44100)
        assertTrue(up.size in 39_999..40_001)
        assertEquals(setOf(1000), up.drop(2).toSet())
    }

    /** An engine whose synthesizeToFile answers with [act] (writing the file, calling the listener). */
    private class Engine(private val act: (File, String) -> Int) : TextToSpeech(Host.app, null) {
        lateinit var waiter: UtteranceProgressListener
        /**
         * The returned int is the status trySynth sees, and by then act has already written the
         * file and called the listener.
         */
        override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, id: String) = act(file, id)
    }

    @Test
    fun trySynthOutcomes() {
        // A real created service instance is needed to invoke the private method on.
        val svc = Robolectric.buildService(ConvertService::class.java).create().get()
        val waiterClass = Class.forName("com.zalrino.doc2mp3.ConvertService\$Waiter")
        // trySynth is a suspend function, so its JVM signature ends with a Continuation parameter.
        val m = ConvertService::class.java.getDeclaredMethod("trySynth", TextToSpeech::class.java, waiterClass,
            String::class.java, File::class.java, String::class.java, Continuation::class.java).apply { isAccessible = true }
        // Each case gets a fresh Waiter, so callbacks from one case cannot reach another.
        fun run(act: (File, UtteranceProgressListener, String) -> Int): String? {
            val w = waiterClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as UtteranceProgressListener
            val engine = Engine { f, id -> act(f, w, id) }
            // If trySynth returns a value at once, that is the result; otherwise runBlocking waits
            // until the continuation is resumed. Null means success.
            return runBlocking { suspendCoroutineUninterceptedOrReturn<String?> { c ->
                m.invoke(svc, engine, w, "text", File(tmp.root, "c0.wav"), "c0", c) } }
        }
        assertEquals(null, run { f, w, id -> f.writeBytes(ByteArray(2000)); w.onDone(id); TextToSpeech.SUCCESS })
        // An ERROR status with no callbacks still produces a message.
        assertEquals("synthesizeToFile returned ERROR", run { _, _, _ -> TextToSpeech.ERROR })
        assertTrue(run { _, w, id -> w.onError(id, TextToSpeech.ERROR_SYNTHESIS); 0 }!!.startsWith("onError ERROR_SYNTHESIS"))
        assertTrue(run { _, w, id -> w.onStop(id, true); 0 }!!.startsWith("onError onStop"))
        // A 44-byte file, the size of a bare WAV header, fails even after onDone.
        assertEquals("onDone but wav is 44B", run { f, w, id -> f.writeBytes(ByteArray(44)); w.onDone(id); 0 })
        // Callbacks for another utterance are ignored; only the first for this one counts.
        assertTrue(run { f, w, id -> f.writeBytes(ByteArray(2000)); w.onDone("c9"); w.onError(id, TextToSpeech.ERROR_OUTPUT)
            w.onDone(id); 0 }!!.startsWith("onError ERROR_OUTPUT"))
    }
}
