package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a bibliography's entries were exported from.
 */
@Serializable
enum class BibOrigin {
    /**
     * Serialized names are fixed, so renaming a constant keeps stored data readable.
     */
    @SerialName("mendeley") MENDELEY,
    @SerialName("zotero") ZOTERO,
    @SerialName("none") NONE;

    companion object {
        /**
         * Detect an exporter from the entries' fields. Any Mendeley marker wins
         * at once; Zotero is reported only if no entry points to Mendeley.
         */
        fun of(entries: List<BibEntry>): BibOrigin {
            // An empty list gives NONE.
            var zoteroSeen = false
            for (entry in entries) {
                // Having the field is enough; its value is never read.
                if (MENDELEY_FIELDS.any { entry.fields.containsKey(it) }) return MENDELEY

                // Paths are lowercased, so "Mendeley" and "ZOTERO" also match.
                entry.fields["file"]?.lowercase()?.let { file ->
                    if ("mendeley" in file) return MENDELEY
                    // Any path containing "storage" counts as Zotero.
                    if ("zotero" in file || "storage" in file) zoteroSeen = true
                }
            }
            return if (zoteroSeen) ZOTERO else NONE
        }

        /** Fields that mark a Mendeley export. */
        private val MENDELEY_FIELDS = setOf("mendeley-groups", "mendeley-tags")
    }
}
