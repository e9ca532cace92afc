package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The papers this edition's projects cite, and which projects cite each (written by LaTeX as cited-latex.json). */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CitationMarks(
    @SerialName("updated_at")
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val projects: List<Project>,
    val papers: List<Mark>,
) {
    @EncodeDefault
    @SerialName("schema_version")
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    @Serializable
    data class Project(
        val id: String,
        val name: String,
        @SerialName("last_edited")
        @Serializable(with = InstantSerializer::class)
        val lastEdited: Instant,
    )

    /** One cited paper: its reference, the key it is cited under, the citing project ids and when it was first cited. */
    @Serializable
    data class Mark(
        val ref: PaperRef,
        val key: String,
        val projects: List<String>,
        @SerialName("first_cited")
        @Serializable(with = InstantSerializer::class)
        val firstCited: Instant,
    )

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION = 1
        private val FORMAT = FamilyFormat(serializer(), VERSION, snakeCase = true)

        fun decode(text: String): CitationMarks = FORMAT.decode(text)
    }
}
