package com.bradania.family

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary of a check run: the manuscript, the run, whole-run verdict and decision counts,
 * and per-paper rows.
 */
@Serializable
data class CheckTrailSummary(
    val manuscript: Manuscript,
    val run: Run,
    /** Whole-run verdict counts. */
    val verdicts: Verdicts,
    val decisions: Decisions,
    val papers: List<Paper>,
    /** Optional diagnostic counts. */
    val health: Map<String, @Serializable(with = WholeNumberSerializer::class) Int>? = null,
) {
    /** Wire schema version; always encoded. */
    @Suppress("unused")
    @EncodeDefault
    @SerialName("schema_version")
    @Serializable(with = WholeNumberSerializer::class)
    private val schemaVersion: Int = VERSION

    @Serializable
    data class Manuscript(
        val id: String? = null,
        val name: String,
        val format: String? = null,
    )

    @Serializable
    data class Run(
        val id: String,
        @SerialName("tool_version") val toolVersion: String,
        val mode: String? = null,
        /** Whether the run completed; null when the member is absent. */
        @Serializable(with = StrictBooleanSerializer::class)
        val complete: Boolean? = null,
    )

    @Serializable
    data class Verdicts(
        @Serializable(with = WholeNumberSerializer::class) val supported: Int,
        @SerialName("needs_review") @Serializable(with = WholeNumberSerializer::class) val needsReview: Int,
        @SerialName("not_found") @Serializable(with = WholeNumberSerializer::class) val notFound: Int,
        @Serializable(with = WholeNumberSerializer::class) val unverifiable: Int,
    ) {
        /**
         * Derived from the four counts, never stored. For example, 3 + 1 + 0 + 2 gives 6.
         */
        val total: Int get() = supported + needsReview + notFound + unverifiable
    }

    @Serializable
    data class Decisions(
        @Serializable(with = WholeNumberSerializer::class) val accepted: Int,
        @Serializable(with = WholeNumberSerializer::class) val rejected: Int,
        @Serializable(with = WholeNumberSerializer::class) val pending: Int,
        @Serializable(with = WholeNumberSerializer::class) val carried: Int,
    )

    @Serializable
    data class Paper(
        /** Optional paper reference; when present it is the only thing [CheckTrailSummary.rows] matches on. */
        @Serializable(with = PaperRefSerializer::class)
        val ref: PaperRef? = null,
        /** DOI used for matching when there is no ref. */
        val doi: String? = null,
        /** Last-resort match key, compared with the clicked ref's id. */
        @SerialName("library_key") val libraryKey: String? = null,
        @Serializable(with = WholeNumberSerializer::class) val checks: Int,
        val verdicts: Verdicts,
        val decisions: Decisions,
        /** Optional per-paper notes. */
        val health: List<String>? = null,
    )

    fun encode(): String = FORMAT.encode(this)

    /**
     * The paper rows matching a clicked [ref]:
     *  - a paper with a `ref` matches when it equals [ref];
     *  - otherwise, when both [doi] and the paper's DOI normalize to non-null values, they must be equal;
     *  - otherwise the paper's [Paper.libraryKey] must equal the ref's id.
     */
    fun rows(ref: PaperRef, doi: String?): List<Paper> {
        /**
         * Normalized once, outside the filter, so every paper is compared against the same value.
         */
        val wanted = doi?.let { normalizedDOI(it) }
        return papers.filter { paper ->
            val paperDoi = paper.doi?.let { normalizedDOI(it) }
            when {
                // A paper carrying a ref matches on that alone; a DOI or library key that would
                // match is ignored.
                paper.ref != null -> paper.ref == ref
                // DOIs decide only when both sides normalize to non-null values. If either is
                // null, matching falls back to the library key.
                wanted != null && paperDoi != null -> wanted == paperDoi
                else -> paper.libraryKey == ref.id
            }
        }
    }

    companion object {
        const val VERSION = 1

        private val FORMAT = FamilyFormat(CheckTrailSummary.serializer(), VERSION, snakeCase = true, coerceInputValues = true)

        fun decode(text: String): CheckTrailSummary = FORMAT.decode(text)

        /**
         * Trim, lowercase, and strip one leading DOI URL or `doi:` prefix. Null when nothing is left.
         */
        fun normalizedDOI(doi: String): String? {
            var value = doi.trim().lowercase()
            // Only the first matching prefix is removed because of the break. For example,
            // "doi:doi:10.1/x" becomes "doi:10.1/x".
            for (prefix in listOf("https://doi.org/", "http://doi.org/", "https://dx.doi.org/", "http://dx.doi.org/", "doi:")) {
                if (value.startsWith(prefix)) {
                    value = value.removePrefix(prefix)
                    break
                }
            }
            // A bare prefix such as "doi:" normalizes to null, so it never counts as a DOI match.
            return value.ifEmpty { null }
        }
    }
}
