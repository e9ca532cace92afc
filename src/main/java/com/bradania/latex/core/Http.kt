package com.bradania.latex.core

/** The transport boundary: the core never sees which transport it is talking through. */
interface Http {
    /**
     * Callers pass null for a request without a body, as a GET does.
     */
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpResponse
}
