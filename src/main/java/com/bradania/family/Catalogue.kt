package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** The catalogue file an edition's reader publishes: its papers and, when it has them, its collections. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Catalogue(
    val edition: String,
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val papers: List<Paper>,
    val collections: List<Collection>? = null,
) {
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    /** One collection of a library; [papers] holds paper ids of that library. */
    @Serializable
    data class Collection(
        val library: String,
        val id: String,
        val name: String,
        val parent: String? = null,
        val papers: List<String>,
    )

    /** The paper's reference in this catalogue's edition, or null when its parts can't make one. */
    fun ref(paper: Paper): PaperRef? = PaperRef.of(edition, paper.libraryId, paper.id)

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION = 1
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): Catalogue = FORMAT.decode(text)
    }
}
