/*
 * Sends one HTTP request on the IO dispatcher and returns its status, headers and whole body as
 * bytes. Each call opens its own connection, configures it, writes any body, reads the reply and
 * disconnects in finally, even on failure.
 */
package com.bradania.latex.core

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HttpURLConnection-based transport.
 *
 * It follows no redirects and reads bodies in one contiguous buffer.
 */
class UrlConnectionHttp(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 600_000,
) : Http {

    override suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // A 3xx reply is returned as it is, with its Location header, rather than followed.
            connection.instanceFollowRedirects = false
            for ((name, value) in headers) connection.setRequestProperty(name, value)

            if (body != null) {
                connection.doOutput = true
                // Fixed-length mode sets Content-Length from the array size and streams the body
                // without buffering it again.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }

            val status = connection.responseCode
            // Replies of 400 and up come from errorStream, which may be null; the body is then
            // empty.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)

            val responseHeaders = buildMap {
                for ((name, values) in connection.headerFields) {
                    // The status line sits under a null key and is skipped; repeated headers join
                    // with commas.
                    if (name != null) put(name, values.joinToString(","))
                }
            }
            HttpResponse(status, responseHeaders, bytes)
        } finally {
            connection.disconnect()
        }
    }
}
