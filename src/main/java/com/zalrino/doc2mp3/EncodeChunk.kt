/*
 * Wraps a LameEncoder as a (samples, count) callback that encodes each buffer into the shared
 * output stream.
 */
package com.zalrino.doc2mp3

import java.io.BufferedOutputStream

private class EncodeChunk(
    private val enc: LameEncoder,
    private val out: BufferedOutputStream
) : (ShortArray, Int) -> Unit {
    override fun invoke(pcm: ShortArray, n: Int) { enc.encode(pcm, n, out) }
}
