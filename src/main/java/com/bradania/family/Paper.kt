package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One paper in the corpus: its bibliographic record (including the verbatim BibTeX),
 * last-opened time, highlights and notices.
 */
@Serializable
data class Paper(
    val id: String,
    val citeKey: String,
    val bibtex: String,
    val title: String,
    val authors: List<String>,
    @Serializable(with = WholeNumberSerializer::class) val year: Int? = null,
    @Serializable(with = InstantSerializer::class) val lastOpened: Instant? = null,
    val highlights: List<Highlight>,
    /** Retraction / correction / expression-of-concern notices. */
    val notices: List<Notice>,
    val link: String? = null,
    /**
     * Library identifier (e.g. "personal"). Null rows are treated as "personal" by [libraryId].
     */
    val library: String? = null,
    /** Provenance of the cite key. */
    val keySource: KeySource? = null,
    val doi: String? = null,
    /** arXiv id, when the record has one. */
    val arxiv: String? = null
) {
    /** This paper's library, defaulting any row without one to the personal library. */
    val libraryId: String get() = library ?: "personal"

    /** Provenance of [Paper.citeKey]. */
    @Serializable
    enum class KeySource { @SerialName("library") LIBRARY, @SerialName("generated") GENERATED, @SerialName("title") TITLE }

    /**
     * One highlight on a paper. Only page and text are required; page goes through
     * WholeNumberSerializer like year, and pageLabel keeps the page's label as text.
     */
    @Serializable
    data class Highlight(
        @Serializable(with = WholeNumberSerializer::class) val page: Int,
        val pageLabel: String? = null,
        val text: String,
        val comment: String? = null,
        /** Link back to this highlight, when one exists. */
        val link: String? = null
    )

    /** One retraction, expression-of-concern or correction notice. */
    @Serializable
    data class Notice(
        val kind: Kind,
        val date: String? = null,
        val url: String? = null
    ) {
        /**
         * Notice kinds are stored by their SerialName strings, so the constants can be renamed
         * freely, but changing a SerialName breaks stored rows. Decoding an unlisted kind string
         * fails the whole Paper.
         */
        @Serializable
        enum class Kind {
            @SerialName("retraction") RETRACTION,
            @SerialName("concern")    CONCERN,
            @SerialName("correction") CORRECTION
        }
    }
}
