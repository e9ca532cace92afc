package com.bradania.latex.core

import java.net.URI

/**
 * Everything needed to talk to the user's own provider ([key] is null for
 * providers that take none). [toString] leaves the key out; [host] is the part
 * fit for UI and diagnostics.
 */
data class OwnKeyEndpoint(
    val dialect: OwnKeyProvider.Dialect,
    val baseUrl: String,
    val model: String,
    /** The API key, or null for providers that take none. */
    val key: String?,
    val providerName: String,
) {
    /** `host` or `host:port`, safe to show and to surface in errors. */
    val host: String get() = hostOf(baseUrl)

    /** "<provider> · <model>". */
    val displayName: String get() = "$providerName · $model"

    /** True when the base URL's host is a private-network (or loopback) address. */
    val onLocalNetwork: Boolean
        get() = runCatching { URI(baseUrl).host }
            .getOrNull()
            ?.let { host -> OwnKeyProvider.isLocalNetwork(host) } == true

    /** Never the key. Safe to log and to put in an exception chain. */
    override fun toString(): String = "OwnKeyEndpoint($displayName at $host)"

    companion object {
        /**
         * Reduces a base URL to `host[:port]` without throwing; an unparseable
         * URL or one without a host yields an empty string rather than the raw
         * input.
         */
        fun hostOf(url: String): String {
            // A malformed URL makes the URI constructor throw; runCatching turns that into an
            // empty string instead.
            val uri = runCatching { URI(url) }.getOrNull() ?: return ""
            // Host is null for opaque or hostless URLs. Lowercasing makes "LocalHost" and
            // "localhost" give the same result.
            val host = uri.host?.lowercase() ?: return ""
            return if (uri.port >= 0) "$host:${uri.port}" else host
        }
    }
}
