package com.zalrino.doc2mp3

import java.io.OutputStream

/** Joins MP3 streams frame by frame, measuring them from their frame headers. */
object Mp3 {
    /**
     * Bitrates in kbps for bitrate indexes 1–14. Rows: MPEG-1 layer I, II, III; MPEG-2/2.5
     * layer I; MPEG-2/2.5 layers II and III.
     */
    private val KBPS = arrayOf(
        intArrayOf(32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),
        intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),
        intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
        intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),
        intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
    )
    /** MPEG-1 sample rates; MPEG-2 halves them and MPEG-2.5 quarters them. */
    private val RATES = intArrayOf(44100, 48000, 32000)

    /**
     * Writes the audio frames of one MP3 stream to [out] and returns their duration in seconds.
     * A leading ID3v2 tag, a Xing/Info frame, bytes between frames and a cut-off last frame are
     * not written, so streams appended one after another stay one clean run of audio frames.
     */
    fun append(bytes: ByteArray, out: OutputStream): Double {
        var pos = 0
        // ID3v2: "ID3", version (2 bytes), flags, then a syncsafe size (7 bits per byte) that
        // leaves out the 10-byte header and the 10-byte footer flagged by bit 4.
        if (bytes.size >= 10 && bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() &&
            bytes[2] == '3'.code.toByte()) {
            val size = (6..9).fold(0) { acc, i -> (acc shl 7) or (bytes[i].toInt() and 0x7F) }
            pos = 10 + size + if (bytes[5].toInt() and 0x10 != 0) 10 else 0
        }
        var seconds = 0.0
        var first = true
        while (pos + 4 <= bytes.size) {
            val b1 = bytes[pos + 1].toInt() and 0xFF
            val b2 = bytes[pos + 2].toInt() and 0xFF
            val version = (b1 shr 3) and 3        // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
            val layer = 4 - ((b1 shr 1) and 3)    // 1–3; 4 is reserved
            val brIndex = b2 shr 4                // 0 free format, 15 invalid
            val srIndex = (b2 shr 2) and 3        // 3 reserved
            // Not a frame header we can measure: look for the next sync one byte on.
            if (bytes[pos] != 0xFF.toByte() || b1 and 0xE0 != 0xE0 || version == 1 || layer == 4 ||
                brIndex == 0 || brIndex == 15 || srIndex == 3) { pos++; continue }
            val mpeg1 = version == 3
            val bitrate = 1000 * KBPS[if (mpeg1) layer - 1 else if (layer == 1) 3 else 4][brIndex - 1]
            val rate = RATES[srIndex] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
            val padding = (b2 shr 1) and 1
            val samples = when { layer == 1 -> 384; layer == 2 || mpeg1 -> 1152; else -> 576 }
            // Layer I counts in 4-byte slots; layers II and III in bytes. For example, MPEG-1
            // layer III at 128 kbps and 44100 Hz gives 144 × 128000 / 44100 = 417 bytes.
            val length = if (layer == 1) (12 * bitrate / rate + padding) * 4
                else samples / 8 * bitrate / rate + padding
            if (pos + length > bytes.size) break
            // An encoder's Xing or Info frame, first in its file, holds that file's frame count
            // and no audio; in the middle of a joined stream it would only mislead players about
            // the length. Its tag follows the side information, whose size depends on mono.
            val mono = (bytes[pos + 3].toInt() and 0xC0) == 0xC0
            val tagAt = pos + 4 + if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
            val info = first && layer == 3 && tagAt + 4 <= pos + length &&
                String(bytes, tagAt, 4, Charsets.ISO_8859_1).let { it == "Xing" || it == "Info" }
            first = false
            if (!info) {
                out.write(bytes, pos, length)
                seconds += samples.toDouble() / rate
            }
            pos += length
        }
        return seconds
    }
}
