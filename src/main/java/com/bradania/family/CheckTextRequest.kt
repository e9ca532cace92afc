package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * A queued ask for the text of one or more papers.
 */
@Serializable
public data class CheckTextRequest(
    val id: String,
    /** When it was minted; [hasExpired] measures from here. */
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    val papers: List<Item>,
) {
    /**
     * These checks run on construction and on decode. A bad file therefore fails with
     * SerializationException. A valid id can never hold `/` or `.`, so `request(id)` stays inside
     * the requests folder. An empty paper list passes.
     */
    init {
        if (!isId(id)) throw SerializationException("Not a request id: $id")
        if (papers.size > CheckLayout.MAX_REQUEST_PAPERS) {
            throw SerializationException("${papers.size} papers")
        }
    }

    /** The format version, always written out. */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    /** The request as text, ready to be written to its file. */
    public fun encode(): String = FORMAT.encode(this)

    /**
     * The comparison is strict, so a request exactly seven days old is still answerable. A
     * `createdAt` later than `now` never expires.
     */
    public fun hasExpired(now: Instant): Boolean =
        Duration.between(createdAt, now) > CheckLayout.REQUEST_LIFETIME

    /**
     * One paper to answer, named by a ref, a DOI, or both.
     */
    @Serializable
    public data class Item(
        @Serializable(with = PaperRefSerializer::class)
        val ref: PaperRef? = null,
        val doi: String? = null,
    ) {
        /**
         * An empty DOI is rejected rather than read as absent. Use `of` to drop it first.
         */
        init {
            if (doi != null && doi.isEmpty()) throw SerializationException("An empty DOI")
            if (ref == null && doi == null) throw SerializationException("Neither a ref nor a DOI")
        }

        /**
         * Whether the given edition answers it: a ref only by its own
         * edition, an item without a ref by any edition.
         */
        public fun isAnsweredBy(edition: String): Boolean = ref == null || ref.edition == edition

        public companion object {
            /** What is worth sending, or null when there is neither a ref nor a non-empty DOI. */
            public fun of(ref: PaperRef?, doi: String? = null): Item? {
                // Returns null where the constructor would throw.
                if (ref == null && doi.isNullOrEmpty()) return null
                return Item(ref = ref, doi = if (doi.isNullOrEmpty()) null else doi)
            }
        }
    }

    public companion object {
        public const val VERSION: Int = 1

        private val FORMAT: FamilyFormat<CheckTextRequest> =
            FamilyFormat(serializer(), VERSION)

        /**
         * The whole text must match: 1 to 64 ASCII letters, digits or hyphens.
         */
        private val ID = Regex("[A-Za-z0-9-]{1,64}")

        public fun decode(text: String): CheckTextRequest = FORMAT.decode(text)

        /** Whether the text has the shape of a request id. */
        public fun isId(text: String): Boolean = ID.matches(text)
    }
}
