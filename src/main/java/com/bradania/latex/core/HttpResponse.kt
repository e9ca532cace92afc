package com.bradania.latex.core

/**
 * One response. The headers keep their case as received; [header] looks a name up ignoring case.
 */
class HttpResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /**
     * If two keys differ only by case, the first one found wins. Returns null when the name is
     * absent.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
