package com.bradania.latex.core

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/** Reads gzip-compressed data. */
object Gzip {
    /** The original bytes, or null when the input is not gzip. */
    fun decompress(data: ByteArray): ByteArray? = try {
        // Any Throwable, corrupt or truncated data included, gives null, never partial bytes.
        GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
    } catch (error: Throwable) {
        null
    }
}
