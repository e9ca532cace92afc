package com.bradania.latex.core

import java.io.IOException

/** Fetches a byte range of a model file. */
interface MathModelFetching {
    /** The bytes of the file at `url` within `range`. */
    @Throws(IOException::class)
    suspend fun data(url: String, range: LongRange?): ByteArray
}
