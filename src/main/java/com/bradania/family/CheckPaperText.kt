@file:UseSerializers(
    PaperRefSerializer::class,
    InstantSerializer::class,
    WholeNumberSerializer::class,
    StrictBooleanSerializer::class,
)

package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.UseSerializers

/**
 * The text extracted from a paper, split into blocks, together with the SHA-1 of the original
 * content it was read from.
 */
@Serializable
data class CheckPaperText(
    val ref: PaperRef,
    val doi: String? = null,
    val title: String? = null,
    val contentSha1: String,
    val pageCount: Int? = null,
    val updatedAt: Instant,
    val link: String? = null,
    val blocks: List<Block>,
    @Required
    val schemaVersion: Int = BLOCKS_SCHEMA_VERSION,
) {
    init {
        // Because schemaVersion is @Required, input without it fails to decode, and any value but
        // BLOCKS_SCHEMA_VERSION is rejected here rather than read with the wrong block shape.
        if (schemaVersion != BLOCKS_SCHEMA_VERSION) throw SerializationException("Blocks of shape $schemaVersion")
        // The match covers the whole string, so uppercase hex or a 39-digit value is rejected.
        if (!isSha1(contentSha1)) throw SerializationException("Not a SHA-1: $contentSha1")
    }

    /** Wire format version, always written. */
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    /** One block of the body. */
    @Serializable
    data class Block(
        val id: String? = null,
        val kind: String,
        val text: String,
        val quads: List<Quad>,
        val readingOrder: Int,
        val sectionPath: List<String>,
        val headingLevel: Int? = null,
        val verbatim: Boolean? = null,
    ) {
        // Every block must sit on at least one page.
        init {
            // The pages list is derived from quads, so an empty list would leave the block on no
            // page.
            if (quads.isEmpty()) throw SerializationException("A block on no page")
        }

        /** The pages this block sits on. */
        val pages: List<Int> get() = quads.map { it.page }

        /** A region on a page, identified by its page. */
        @Serializable
        data class Quad(val page: Int)

        // Kind is a plain String, so decoding accepts values outside these names.
        companion object {
            const val HEADING = "heading"
            const val TABLE = "table"
            const val REFERENCE = "reference"
            const val CAPTION = "caption"
            const val PARAGRAPH = "paragraph"
            const val UNKNOWN = "unknown"

            /** Builds a block with one quad per given page. */
            fun of(
                id: String? = null,
                kind: String,
                text: String,
                pages: List<Int>,
                readingOrder: Int,
                sectionPath: List<String> = emptyList(),
                headingLevel: Int? = null,
                verbatim: Boolean? = null,
            ) = Block(
                id, kind, text, pages.map(::Quad), readingOrder, sectionPath, headingLevel, verbatim,
            )
        }
    }

    companion object {
        const val VERSION = 1

        /**
         * Changing this makes every stored text carrying the old number fail to decode.
         */
        const val BLOCKS_SCHEMA_VERSION = 4

        /**
         * Lowercase only, so mixed-case digests are refused.
         */
        private val SHA1 = Regex("[0-9a-f]{40}")

        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): CheckPaperText = FORMAT.decode(text)

        /** True when `text` is exactly 40 lowercase hex digits. */
        fun isSha1(text: String): Boolean = SHA1.matches(text)
    }
}
