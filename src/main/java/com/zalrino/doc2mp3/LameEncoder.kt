package com.zalrino.doc2mp3

import java.io.Closeable
import java.io.OutputStream

/**
 * Thin JNI wrapper around LAME. Streaming: create → encode() per PCM batch → flush() → close().
 * Must be closed to free the native handle.
 */
class LameEncoder(val sampleRate: Int, kbps: Int, quality: Int = 5) : Closeable {

    private var handle = nativeInit(sampleRate, kbps, quality)
    private var buf = ByteArray(0)

    init {
        // A zero handle means native init failed, and the constructor throws.
        check(handle != 0L) { "LAME init failed (rate=$sampleRate, kbps=$kbps)" }
    }

    /** Encode [n] samples from [pcm] and append the MP3 bytes to [out]. */
    fun encode(pcm: ShortArray, n: Int, out: OutputStream) {
        if (n <= 0) return
        // Worst-case MP3 size for n samples is 1.25 bytes per sample plus 7200. For n = 4096 that
        // is 5120 + 7200 = 12320 bytes.
        val need = (n * 1.25).toInt() + 7200
        // The buffer only grows and is reused across calls.
        if (buf.size < need) buf = ByteArray(need)
        val written = nativeEncode(handle, pcm, n, buf)
        check(written >= 0) { "LAME encode error $written" }
        out.write(buf, 0, written)
    }

    /** Flush encoder buffers (call once at the end). */
    fun flush(out: OutputStream) {
        // Flush needs the same 7200-byte headroom.
        if (buf.size < 7200) buf = ByteArray(7200)
        val written = nativeFlush(handle, buf)
        if (written > 0) out.write(buf, 0, written)
    }

    override fun close() {
        // Zeroing the handle makes a repeated close() a no-op.
        if (handle != 0L) {
            nativeClose(handle)
            handle = 0L
        }
    }

    private companion object {
        init {
            System.loadLibrary("lamejni")
        }

        @JvmStatic private external fun nativeInit(inRate: Int, kbps: Int, quality: Int): Long
        @JvmStatic private external fun nativeEncode(h: Long, pcm: ShortArray, n: Int, out: ByteArray): Int
        @JvmStatic private external fun nativeFlush(h: Long, out: ByteArray): Int
        @JvmStatic private external fun nativeClose(h: Long)
    }
}
