package com.bradania.latex.core

import java.net.URI

/**
 * The wire contract between the phone and the computer, in code the phone can actually use.
 */
object ComputerProtocol {

    /** LAN discovery type. */
    const val SERVICE_TYPE = "_bradania-latex._tcp"

    /** A human instance name, not an identifier: `Bradania for LaTeX on Office PC`. */
    const val SERVICE_PREFIX = "Bradania for LaTeX on "

    /**
     * mDNS names are capped at 63 bytes per label. A longer name is truncated at [serviceName],
     * never by whoever publishes it.
     */
    private const val NAME_BYTES = 63

    /** The advertised services; the value is the API major version. */
    val SERVICES = listOf("latex-fix" to 1, "latex-math" to 1)

    /** The settings row for an endpoint, written in the computer's own words: `latex-fix.v1`. */
    fun serviceKey(name: String, version: Int): String = "$name.v$version"

    /** The name advertised for [computer], capped to [NAME_BYTES] of UTF-8 on whole code points. */
    fun serviceName(computer: String): String {
        // A blank computer name falls back to "this PC".
        val name = SERVICE_PREFIX + computer.ifBlank { "this PC" }
        val out = StringBuilder()
        var used = 0
        var index = 0
        while (index < name.length) {
            val point = name.codePointAt(index)
            // Bytes are counted per code point, so a surrogate pair costs its full 4 bytes and is
            // never split. The prefix itself takes 22 bytes, which leaves 41 for the computer's
            // name.
            used += String(Character.toChars(point)).toByteArray(Charsets.UTF_8).size
            // The loop stops at the first code point that does not fit, even if a later, shorter
            // one would have fit.
            if (used > NAME_BYTES) break
            out.appendCodePoint(point)
            index += Character.charCount(point)
        }
        // A cut that falls just after a space would leave it trailing, so it is trimmed.
        return out.toString().trimEnd()
    }

    /** Who the phone is pairing with, read back out of a discovered name. */
    fun computerName(serviceName: String): String = serviceName.removePrefix(SERVICE_PREFIX)

    const val FIX = "latex-fix"
    const val MATH = "latex-math"

    /**
     * [baseUrl] appends this root and [isDoor] requires the path to equal it exactly, so both
     * follow any change here.
     */
    const val API_ROOT = "/latex/v1"

    /** Largest request body, in bytes. */
    const val MAX_BODY_BYTES = 4L * 1_048_576

    /** Longest a request may wait on the host. */
    const val HOST_WAIT_MS = 170_000L

    /** A recognitions call rides out the host's longest wait plus the call itself. */
    const val CALL_TIMEOUT_MS = 180_000

    const val PAIRING_TIMEOUT_MS = 10_000

    /**
     * How a host string belongs in an `http://host:port` base URL: bare, in brackets when it is an
     * IPv6 literal. Any `%scope` suffix is dropped.
     */
    fun hostLiteral(address: String): String {
        val bare = address.trim('[', ']').substringBefore('%')
        return if (':' in bare) "[$bare]" else bare
    }

    /** The base URL for a computer at [host] and [port]. */
    fun baseUrl(host: String, port: Int): String = "http://${hostLiteral(host)}:$port$API_ROOT"

    /**
     * A door the computer could actually have opened: plain http, on a host inside the local
     * network, with the versioned root and a real port. [OwnKeyProvider.isLocalNetwork] decides
     * what counts as local.
     */
    fun isDoor(baseUrl: String): Boolean {
        val uri = runCatching { URI(baseUrl) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        // With no port given, URI.port is -1 and fails the range check. A trailing slash after the
        // root also fails the exact path match.
        return uri.scheme == "http" && uri.port in 1..65535 && uri.rawPath == API_ROOT && OwnKeyProvider.isLocalNetwork(host)
    }
}
