/*
 * Turns a pasted clone address into a normalized https URL, a host kind, a server name and a
 * suggested folder name. Parsing peels off a `git clone` prefix, rewrites scp-style SSH to https,
 * accepts only https, maps Overleaf project pages to their git URL and then trims path segments by
 * host.
 */
package com.bradania.latex.core

import java.net.URI

/** Everything needed to clone, derived from one pasted string. */
data class GitRemote(val url: String, val host: GitHost, val server: String, val suggestedName: String) {
    companion object {
        /** Accepts https URLs, web URLs with trailing paths, `git clone …` commands and
         *  scp-style SSH addresses of known hosts. */
        fun parse(text: String): GitRemote? {
            var value = text.trim()
            // The first non-option word is kept, so `git clone -q URL dir` yields URL.
            if (value.startsWith("git clone ")) {
                value = value.removePrefix("git clone ")
                    .split(' ').firstOrNull { it.isNotEmpty() && !it.startsWith("-") } ?: ""
            }
            val at = value.indexOf('@')
            val colon = value.indexOf(':')
            if (at in 0 until colon && !value.contains("://")) {
                val host = value.substring(at + 1, colon)
                // scp-style addresses on hosts classified OTHER give null.
                if (GitHost.of(host) == GitHost.OTHER) return null
                value = "https://$host/${value.substring(colon + 1)}"
            }
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            if (uri.scheme?.lowercase() != "https") return null
            val host = uri.host?.lowercase()
            if (host.isNullOrEmpty()) return null

            var segments = (uri.path ?: "").split('/').filter { it.isNotEmpty() }
            when {
                host.endsWith("overleaf.com") && host != "git.overleaf.com" && segments.size >= 2 && segments[0] == "project" ->
                    return GitRemote("https://git.overleaf.com/${segments[1]}", GitHost.OVERLEAF, "git.overleaf.com", "Overleaf")
                else -> {}
            }
            val known = GitHost.of(host)
            segments = when (known) {
                // Web paths such as `/owner/repo/tree/main` shrink to `owner/repo`.
                GitHost.GITHUB -> segments.take(2)
                GitHost.GITLAB -> {
                    // `/group/sub/repo/-/tree/main` keeps `group/sub/repo`.
                    val marker = segments.indexOf("-")
                    if (marker >= 0) segments.take(marker) else segments
                }
                GitHost.OVERLEAF -> segments.take(1)
                GitHost.OTHER -> segments
            }
            // A bare host with no path gives null.
            val name = segments.lastOrNull() ?: return null
            // The query and fragment are dropped, and a port of -1 is left out of the URL.
            val url = URI("https", null, host, uri.port, "/" + segments.joinToString("/"), null, null).toASCIIString()
            // `repo.git` suggests `repo`.
            val suggested = if (known == GitHost.OVERLEAF) "Overleaf" else name.removeSuffix(".git")
            return GitRemote(url, known, host, suggested)
        }
    }
}
