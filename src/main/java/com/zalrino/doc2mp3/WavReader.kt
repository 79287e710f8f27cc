package com.zalrino.doc2mp3

import java.io.EOFException
import java.io.File
import java.io.InputStream

/** Streams WAV files to a sink as mono 16-bit samples in fixed-size chunks,
 *  holding one chunk (8192 samples) in memory at a time. */
object WavReader {

    /** Reads only the header of [file] and returns its audio format. */
    fun readFormat(file: File): Format =
        file.inputStream().buffered().use { ins -> parseHeader(ins).first }

    /** Streaming WAV decoder.
     *
     * Accepted input:
     *   • PCM 8/16/24/32-bit, any number of channels, any rate,
     *   • IEEE float 32-bit,
     *   • WAVE_FORMAT_EXTENSIBLE wrapping any of the above.
     *
     * Output is always mono 16-bit @ [targetRate]. Multi-channel input is
     * mixed down to mono via simple averaging.
     *
     * `sink` may be called many times. It receives a count along with the
     * ShortArray; without resampling the same buffer is reused for every
     * chunk. Returns the number of samples handed to the sink. */
    fun stream(file: File, targetRate: Int, sink: (ShortArray, Int) -> Unit): Long {
        var produced = 0L
        file.inputStream().buffered(ChunkBytes).use { ins ->
            val (fmt, dataBytes) = parseHeader(ins)
            // Frame size in bytes, e.g. 16-bit stereo gives 2 × 2 = 4. Depths under 8 bits or zero
            // channels give 0 and are rejected below.
            val bytesPerFrame = (fmt.bits / 8) * fmt.channels
            if (bytesPerFrame <= 0) throw IllegalArgumentException("Unsupported WAV format $fmt")

            // If the source rate differs, run a streaming linear-interp
            // resampler. Internally it carries `last` + a fractional
            // phase accumulator so frame boundaries don't introduce clicks.
            val resampler = if (fmt.rate != targetRate) Resampler(fmt.rate, targetRate) else null

            val byteBuf = ByteArray(bytesPerFrame * ChunkFrames)
            val outBuf = ShortArray(ChunkFrames)
            // A data size of 0, either a real zero or the 0xFFFFFFFF marker mapped in parseHeader,
            // means read until end of stream.
            var remaining = if (dataBytes in 1 until Long.MAX_VALUE) dataBytes else Long.MAX_VALUE
            while (remaining > 0) {
                val want = minOf(byteBuf.size.toLong(), remaining).toInt()
                val nRead = readFully(ins, byteBuf, want)
                if (nRead <= 0) break
                remaining -= nRead

                // Trailing bytes that don't make a whole frame are dropped.
                val framesIn = nRead / bytesPerFrame
                for (f in 0 until framesIn) {
                    var sum = 0
                    for (ch in 0 until fmt.channels) {
                        sum += sampleAt(byteBuf, f * bytesPerFrame + ch * (fmt.bits / 8), fmt)
                    }
                    // Integer division truncates toward zero.
                    outBuf[f] = (sum / fmt.channels).toShort()
                }

                if (resampler != null) {
                    // process returns a new array on every call, sized to its own output.
                    val rs = resampler.process(outBuf, framesIn)
                    sink(rs, rs.size)
                    produced += rs.size
                } else {
                    sink(outBuf, framesIn)
                    produced += framesIn
                }
                // A short read means the stream ended, and the partial chunk was already handed to
                // the sink above.
                if (nRead < want) break
            }
        }
        return produced
    }

    /** Decode one PCM sample to a 16-bit signed Int in the −32768..32767 range
     *  regardless of source bit-depth. Use coerceIn(-1,1) for float so a
     *  slightly-out-of-range sample doesn't produce inverted output. */
    private fun sampleAt(b: ByteArray, i: Int, fmt: Format): Int = when {
        // Checked before the plain 32-bit case so float data isn't decoded as integer PCM.
        fmt.isFloat && fmt.bits == 32 -> {
            val bits = (b[i].toInt() and 0xff) or
                ((b[i + 1].toInt() and 0xff) shl 8) or
                ((b[i + 2].toInt() and 0xff) shl 16) or
                ((b[i + 3].toInt() and 0xff) shl 24)
            val f = Float.fromBits(bits).coerceIn(-1f, 1f)
            (f * 32767f).toInt()
        }
        // Little-endian. The low byte is masked and the high byte is left sign-extended, so the
        // sign is kept.
        fmt.bits == 16 -> ((b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8))
        // 8-bit WAV is unsigned around 128, so 0 maps to −32768, 128 to 0 and 255 to 32512.
        fmt.bits == 8  -> ((b[i].toInt() and 0xff) - 128) shl 8
        // Keeps the two most significant bytes and drops the lowest one.
        fmt.bits == 24 -> ((b[i + 1].toInt() and 0xff) or (b[i + 2].toInt() shl 8))
        fmt.bits == 32 -> ((b[i + 2].toInt() and 0xff) or (b[i + 3].toInt() shl 8))
        else -> 0
    }

    /** Stateful linear-interpolation resampler. Holds the previous input
     *  sample across chunks so cross-chunk frame boundaries don't click. */
    private class Resampler(private val from: Int, private val to: Int) {
        private var pos = 0.0
        private var last = 0
        fun process(inp: ShortArray, n: Int): ShortArray {
            // Input samples advanced per output sample, e.g. 44100 → 22050 gives 2.0.
            val step = from.toDouble() / to
            // Output never exceeds ceil(n * to / from) + 2 — pre-size so we
            // don't reallocate on the per-chunk hot path.
            val out = ArrayList<Short>(n * to / from + 2)
            // pos is an input index. Each output interpolates between inp[i − 1] and inp[i], so
            // output lags input by one sample. At 24000 → 48000, an 8192-sample chunk yields 16384
            // outputs.
            while (pos < n) {
                val i = pos.toInt()
                val frac = pos - i
                // At i = 0 the earlier sample is the last one of the prior chunk, or 0 on the
                // first chunk.
                val a = if (i == 0) last else inp[i - 1].toInt()
                val b = inp[i].toInt()
                out.add((a + (b - a) * frac).toInt().toShort())
                pos += step
            }
            // Carries the fractional phase into the next chunk.
            pos -= n
            if (n > 0) last = inp[n - 1].toInt()
            return out.toShortArray()
        }
    }

    data class Format(val rate: Int, val channels: Int, val bits: Int, val isFloat: Boolean)

    private fun parseHeader(input: InputStream): Pair<Format, Long> {
        val riff = ByteArray(12)
        if (readFully(input, riff, 12) < 12 ||
            String(riff, 0, 4) != "RIFF" || String(riff, 8, 4) != "WAVE") {
            throw IllegalStateException("TTS output is not a WAV file")
        }
        var fmt: Format? = null
        val hdr = ByteArray(8)
        while (true) {
            // Each chunk starts with a 4-byte id and a 4-byte little-endian size. Reaching end of
            // stream before "data" is an error.
            if (readFully(input, hdr, 8) < 8) throw EOFException("No data chunk in WAV")
            val id = String(hdr, 0, 4)
            val size = le32(hdr, 4)
            when (id) {
                "fmt " -> {
                    // Body offsets are 0 for format code, 2 for channels, 4 for sample rate and 14
                    // for bits per sample.
                    val body = ByteArray(size.toInt())
                    readFully(input, body, body.size)
                    val formatCode = le16(body, 0)
                    // WAVE_FORMAT_EXTENSIBLE (0xFFFE): the actual subtype
                    // GUID lives at offset 24 and contains the real code.
                    val effective =
                        if (formatCode == 0xFFFE && body.size >= 26) le16(body, 24) else formatCode
                    fmt = Format(
                        rate = le32(body, 4).toInt(),
                        channels = le16(body, 2),
                        bits = le16(body, 14),
                        isFloat = effective == 3
                    )
                    // RIFF chunks are padded to even length, so an odd size is followed by one pad
                    // byte.
                    if (size % 2 == 1L) input.skip(1)
                }
                "data" -> return (fmt ?: error("WAV without fmt")) to
                    (if (size == 0xFFFFFFFFL) 0L else size)
                else -> skipFully(input, size + (size and 1))
            }
        }
    }

    private fun le16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    /**
     * Read as Long so sizes at or above 2^31 stay positive.
     */
    private fun le32(b: ByteArray, o: Int) =
        ((b[o].toLong() and 0xff)) or ((b[o + 1].toLong() and 0xff) shl 8) or
            ((b[o + 2].toLong() and 0xff) shl 16) or ((b[o + 3].toLong() and 0xff) shl 24)

    /**
     * Returns fewer than len bytes only at end of stream.
     */
    private fun readFully(input: InputStream, b: ByteArray, len: Int): Int {
        var off = 0
        while (off < len) {
            val n = input.read(b, off, len - off)
            if (n < 0) break
            off += n
        }
        return off
    }

    private fun skipFully(input: InputStream, n: Long) {
        var remaining = n
        while (remaining > 0) {
            // skip may return 0 before the end, so reading one byte tells end of stream apart from
            // a stalled skip.
            val s = input.skip(remaining)
            if (s <= 0) { if (input.read() < 0) break else remaining-- } else remaining -= s
        }
    }

    // 8192 frames = ~170 ms at 48 kHz, ~370 ms at 22 kHz.
    private const val ChunkFrames = 8192
    /**
     * 65536 bytes.
     */
    private const val ChunkBytes = ChunkFrames * 8  // generous read buffer
}
