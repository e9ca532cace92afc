package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A collection membership document: each top-level collection by name, the
 * edition and library it sits in, and whether its subcollections are included.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CollectionLinks(
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val collections: List<Link>,
) {
    // Always written, so every document states the version it was encoded with.
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    /** One top-level collection's name, where it sits, and whether its subcollections count too. */
    @Serializable
    data class Link(
        val edition: String,
        val library: String,
        val collection: String,
        @Serializable(with = StrictBooleanSerializer::class)
        val subcollections: Boolean,
    )

    fun encode(): String = FORMAT.encode(this)

    companion object {
        /**
         * Raising this changes the version that every newly encoded document states.
         */
        const val VERSION = 1
        /**
         * Encoding and decoding share this one format, built with the same VERSION the version
         * field writes.
         */
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        /** Decodes a wire document. */
        fun decode(text: String): CollectionLinks = FORMAT.decode(text)
    }
}
