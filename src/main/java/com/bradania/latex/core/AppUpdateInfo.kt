package com.bradania.latex.core

import java.net.URI
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** App-update metadata for one platform, read from the app-update API's body. */
data class AppUpdateInfo(
    val minimumVersion: String? = null,
    val minimumBuild: Int? = null,
    val latestVersion: String? = null,
    val latestBuild: Int? = null,
    val url: String? = null,
    /** Short localized notices keyed by language tag. Rules: [decode] */
    val messages: Map<String, String> = emptyMap(),
    /** The mainland AI configuration from this platform's entry, if it has one.
     * Rules: [decode] */
    val aiMainland: MainlandAIConfig? = null,
    /** The version below which the on-host computer skill map stops. The literal
     * `"all"` stops it for every version. `null` leaves the map alone. */
    val computerHostOff: String? = null
) {
    companion object {
        val NONE = AppUpdateInfo()

        /**
         * Nine digits reach at most 999,999,999, which is below Int.MAX_VALUE of 2,147,483,647.
         * Letters, suffixes and other separators never match.
         */
        private val VERSION = Regex("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")

        /** Whether [s] names a release — one to four dot-separated numeric fields.
         * Bounds the digit count so every field reads without overflowing. */
        fun isVersion(s: String): Boolean =
            VERSION.matches(s.trimSpaces())

        /** Compares field by field, missing or non-numeric fields reading as 0:
         * returns -1, 0 or 1 by the usual order. */
        fun compareVersions(a: String, b: String): Int {
            // Shorter lists pad with zeros, so "1.2" equals "1.2.0". Fields compare as numbers, so
            // "1.10" is later than "1.9".
            val ap = a.trimSpaces().split('.').map { it.toIntOrNull() ?: 0 }
            val bp = b.trimSpaces().split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(ap.size, bp.size)) {
                val ai = ap.getOrElse(i) { 0 }
                val bi = bp.getOrElse(i) { 0 }
                if (ai != bi) return if (ai < bi) -1 else 1
            }
            return 0
        }

        /** The `platforms` object of the app-update API's `body`, or a domain
         * failure for anything carrying no platform table. */
        private fun platforms(body: String): JsonObject {
            // Anything jsonObjectOf rejects, or a platforms value that is not an object, ends in
            // IllegalArgumentException.
            val root = jsonObjectOf(body) ?: throw IllegalArgumentException("not the app-update API's body")
            return root["platforms"] as? JsonObject ?: throw IllegalArgumentException("no platforms")
        }

        /** This platform's update facts from the app-update API's `body`. Rules of
         * [entry] apply. A body with no platform table fails. */
        fun decode(body: String, platform: String): AppUpdateInfo {
            return entry(platforms(body)[platform])
        }

        /** The `body` with every platform but [platform]'s withheld.
         * A body with no platform table at all has nothing to serve back, so its
         * absence is NULL. */
        fun ownPart(body: String, platform: String): String? {
            // Only a failed platform table becomes null. Once a table is present, a body always
            // comes back.
            val ps = runCatching { platforms(body) }.getOrNull() ?: return null
            // A missing or non-object entry is served as an empty object, e.g.
            // {"platforms":{"android":{}}}, which decode reads as NONE.
            val mine = ps[platform].let { it as? JsonObject } ?: JsonObject(emptyMap())
            return buildJsonObject { put("platforms", JsonObject(mapOf(platform to mine))) }.toString()
        }

        private fun entry(value: JsonElement?): AppUpdateInfo {
            val p = value as? JsonObject ?: return NONE
            // Non-string or blank messages are dropped. The rest are trimmed first, then cut to
            // MAXIMUM_MESSAGE_LENGTH characters.
            val message = (p["message"] as? JsonObject)?.mapNotNull { (name, raw) ->
                val text = (raw as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                if (text.isNullOrEmpty()) null else name to text.take(MAXIMUM_MESSAGE_LENGTH)
            }?.toMap() ?: emptyMap()
            val minimumVersion = version(p["minimumVersion"])
            val minimumBuild = build(p["minimumBuild"])
            val latestVersion = version(p["latestVersion"])
            val latestBuild = build(p["latestBuild"])
            val url = link(p["url"])
            val aiMainland = MainlandAIConfig.decode(p["aiMainland"])
            // The value is trimmed before the test, so " all " counts as "all". Any other
            // non-version word is dropped.
            val computerHostOff = string(p["computerHostOff"])?.trimSpaces()
                ?.takeIf { it == "all" || isVersion(it) }
            return AppUpdateInfo(
                minimumVersion, minimumBuild, latestVersion, latestBuild, url,
                message, aiMainland, computerHostOff
            )
        }

        /** Longest message (per language) that [decode] keeps; the excess is dropped. */
        const val MAXIMUM_MESSAGE_LENGTH = 500

        private fun string(value: JsonElement?): String? =
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun version(value: JsonElement?): String? {
            val raw = string(value) ?: return null
            // A version is numeric dot-separated fields; anything else is not a version.
            if (!isVersion(raw)) return null
            return raw.trimSpaces()
        }

        private fun build(value: JsonElement?): Int? {
            // Only a non-negative JSON number reads; a string is a non-build.
            val primitive = value as? JsonPrimitive ?: return null
            // Numbers such as 3.0, 1e3, -1 or anything past Int.MAX_VALUE read as null, as do true
            // and null.
            if (primitive.isString) return null
            return primitive.content.toIntOrNull()?.takeIf { it >= 0 }
        }

        private fun link(value: JsonElement?): String? {
            val raw = string(value) ?: return null
            // Only an http(s) URL or a Play market deep link opens; anything else — javascript:, file:, intent:, content: — is no valid result.
            val url = raw.trimSpaces()
            // trimSpaces leaves line breaks, so a URL holding one anywhere is refused here.
            if (url.any { it.isWhitespace() }) return null
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            return when {
                // The market scheme matches in any case and needs a non-empty part after the
                // colon. The http prefixes must be lowercase.
                uri.scheme.equals("market", ignoreCase = true) ->
                    url.takeIf { !uri.schemeSpecificPart.isNullOrEmpty() }
                (url.startsWith("https://") || url.startsWith("http://")) && !uri.host.isNullOrEmpty() -> url
                else -> null
            }
        }
    }

    /** Whether the on-host computer skill map should stop itself:
     * yes when the server named the literal `"all"`, or names a release later than
     * [version]. No field, or a version not later, stops nothing. */
    fun stopsComputerHost(version: String): Boolean {
        val off = computerHostOff ?: return false
        if (off == "all") return true
        // With off "2.3", version "2.2.9" stops, while "2.3" or "2.3.0" does not. An unparsable
        // version never stops.
        return isVersion(version) && compareVersions(version, off) < 0
    }

    /** The message to show: the entry for the whole [languageTag], else the one
     * for its primary subtag, else the English one; `null` when none of these exists. */
    fun messageFor(languageTag: String): String? {
        // "pt_BR" becomes "pt-br" and is tried as "pt-br", then "pt". Both of these lookups ignore
        // key case.
        val tag = languageTag.lowercase().replace('_', '-')
        (messages.entries.firstOrNull { it.key.lowercase() == tag })?.let { return it.value }
        (messages.entries.firstOrNull { it.key.lowercase() == tag.substringBefore('-') })
            ?.let { return it.value }
        // Only the exact key "en" serves as the fallback, unlike the case-blind lookups above.
        return messages["en"]
    }
}
