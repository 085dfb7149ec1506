/*
 * Declares a closeable byte source that reads up to byteCount bytes into an okio Buffer and
 * exposes its timeout.
 */
package io.stream

import java.io.Closeable
import okio.Buffer
import okio.Timeout
import java.io.IOException

interface Source : Closeable {

    fun read(sink: Buffer, byteCount: Long): Long

    fun timeout(): Timeout
    @Throws(IOException::class)
    override fun close()
}
