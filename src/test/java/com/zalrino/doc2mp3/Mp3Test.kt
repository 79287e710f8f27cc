package com.zalrino.doc2mp3

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

/** Mp3.append, which joins the cloud chunks and measures the result (J8), on frames built here. */
@RunWith(RobolectricTestRunner::class)
class Mp3Test {
    /** A mono frame of [len] bytes: header bytes 0xFF [b1] [b2], zeros, [tag] where a Xing tag goes in MPEG-1. */
    private fun frame(b1: Int, b2: Int, len: Int, tag: String? = null) = ByteArray(len).also {
        it[0] = 0xFF.toByte(); it[1] = b1.toByte(); it[2] = b2.toByte(); it[3] = 0xC0.toByte()
        tag?.toByteArray()?.copyInto(it, 4 + 17)
    }

    private fun append(vararg parts: ByteArray): Pair<Double, ByteArray> {
        val out = ByteArrayOutputStream()
        return Mp3.append(parts.reduce { a, b -> a + b }, out) to out.toByteArray()
    }

    @Test fun skipsTagsInfoFrameJunkAndACutFrame() {
        // MPEG-1 layer III, 128 kbps, 44100 Hz: 417 bytes, 418 padded; 1152 samples each.
        val a = frame(0xFB, 0x90, 417)
        val b = frame(0xFB, 0x92, 418)
        val id3 = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 4, 0, 0x10, 0, 0, 1, 72) +
            ByteArray(200 + 10) { 0x55 }   // 200 bytes (syncsafe 1·128+72) plus the flagged footer
        val xing = frame(0xFB, 0x90, 417, "Xing")
        val junk = byteArrayOf(0x12, 0xFF.toByte(), 0xFB.toByte(), 0x00, 0xFF.toByte(), 0xFB.toByte(), 0xF0.toByte(), 0x34)
        val (secs, out) = append(id3, xing, a, junk, b, frame(0xFB, 0x90, 417).copyOf(100))
        assertEquals(2 * 1152 / 44100.0, secs, 1e-9)
        assertArrayEquals(a + b, out)

        // An Info tag counts only in the stream's first frame; without an ID3 tag the frames start at 0.
        val (secs2, out2) = append(a, frame(0xFB, 0x90, 417, "Info"))
        assertEquals(2 * 1152 / 44100.0, secs2, 1e-9)
        assertEquals(834, out2.size)
    }

    @Test fun measuresEachVersionAndLayer() {
        val cases = listOf(
            frame(0xF3, 0x84, 192) to 576 / 24000.0,    // MPEG-2 layer III, 64 kbps, 24000 Hz
            frame(0xE3, 0x18, 72) to 576 / 8000.0,      // MPEG-2.5 layer III, 8 kbps, 8000 Hz
            frame(0xFF, 0x14, 32) to 384 / 48000.0,     // MPEG-1 layer I, 32 kbps, 48000 Hz: 4-byte slots
            frame(0xFD, 0x18, 144) to 1152 / 32000.0,   // MPEG-1 layer II, 32 kbps, 32000 Hz
            frame(0xF5, 0x14, 48) to 1152 / 24000.0)    // MPEG-2 layer II: its own bit-rate row (8 kbps), 1152 samples
        for ((f, s) in cases) assertEquals(s, append(f, f).first / 2, 1e-9)
        val (secs, out) = append(*cases.map { it.first }.toTypedArray())
        assertEquals(cases.sumOf { it.second }, secs, 1e-9)
        assertEquals(cases.sumOf { it.first.size }, out.size)
    }
}
