package com.bradania.latex.core

import java.io.IOException

/**
 * Fetches model data over HTTP. A ranged request must be answered with 206, a whole one with 200;
 * anything else is an error.
 */
class HttpMathModelFetcher(
    private val http: Http = UrlConnectionHttp(),
) : MathModelFetching {
    override suspend fun data(url: String, range: LongRange?): ByteArray {
        // LongRange and the Range header are both inclusive, so 0..99 asks for 100 bytes.
        val ask = range?.let { mapOf("Range" to "bytes=${it.first}-${it.last}") } ?: emptyMap()
        val response = http.send("GET", url, ask + ("Cache-Control" to "no-cache"), null)
        // A server that ignores Range answers 200 with the whole file. That is refused rather than
        // taken as the slice.
        if (response.status != (if (range == null) 200 else 206)) {
            throw IOException("${url.substringAfterLast('/')}: HTTP ${response.status}")
        }
        return response.body
    }
}
