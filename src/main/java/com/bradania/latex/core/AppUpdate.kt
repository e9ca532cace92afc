package com.bradania.latex.core

import com.bradania.family.FamilyDownloadSystem
import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyProducts
import java.io.IOException
import kotlin.text.CharCategory

/** Where the app-update facts come from and where an update is fetched. */
object AppUpdate {
    /** The key of this platform's entry in the app-update body: the client's OS name. */
    fun platform(os: String): String = os

    fun endpoint(apiBase: String): String = apiBase.trimEnd('/') + "/api/latex/app-update"

    /** Fetches the app-update body, naming the client; a non-2xx answer fails. */
    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String = {
        val response = http.send("GET", endpoint, mapOf("Accept" to "application/json", "X-Bradania-Client" to client.header), null)
        if (response.status !in 200..299) throw IOException("app update: HTTP ${response.status}")
        response.body.decodeToString()
    }

    /**
     * The page an update opens: the link the server [given], except that a build from outside
     * the Play Store cannot take a Play link, and an Intel Mac takes the download page for its
     * system rather than a build for another chip; those, and a missing link, go to the hosted
     * download when the app publishes one for [os].
     */
    fun target(given: String?, os: String, sideload: Boolean, intelMac: Boolean): String {
        val play = given != null && (given.startsWith("market:", ignoreCase = true) || "play.google.com" in given)
        if (given != null && !(sideload && play) && !intelMac) return given
        // "macos" is the family's "mac".
        val hosted = FamilyDownloadSystem.entries.firstOrNull { os.startsWith(it.path) }?.let { system ->
            FamilyProducts.bundled.firstOrNull { it.id == FamilyEdition.LATEX.id }?.downloadUrl(system)
        }
        return hosted ?: given.orEmpty()
    }
}

// Leading and trailing runs of tabs and space separators stripped, interior kept.
internal fun String.trimSpaces(): String {
    var first = 0
    var last = length - 1
    var trimming = true
    while (first <= last) {
        val c = this[if (trimming) first else last]
        // Only tab and Zs characters count, so line breaks stay. All-space input gives "".
        val space = c == '\t' || c.category == CharCategory.SPACE_SEPARATOR
        if (trimming) {
            if (space) first++ else trimming = false
        } else {
            if (space) last-- else break
        }
    }
    return substring(first, last + 1)
}
