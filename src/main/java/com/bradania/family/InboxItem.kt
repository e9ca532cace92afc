package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * A versioned item in the inbox, encoded and decoded through [FamilyFormat].
 * A [Kind.FORMULA] item must carry its LaTeX.
 */
@Serializable
data class InboxItem(
    val id: String,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val kind: Kind,
    val paper: Paper,
    val text: String? = null,
    val latex: String? = null,
    val pageLabel: String? = null,
) {
    @Serializable
    enum class Kind {
        /**
         * The serial names, not the constant names, are what gets written; changing them breaks
         * reading of items already encoded.
         */
        @SerialName("quote") QUOTE,

        @SerialName("cite") CITE,

        @SerialName("formula") FORMULA,
    }

    /**
     * Also runs when decoding, so a stored formula with null or empty LaTeX fails to load with a
     * SerializationException.
     */
    init {
        if (kind == Kind.FORMULA) {
            if (latex.isNullOrEmpty()) throw SerializationException("A formula without its LaTeX")
        }
    }

    /** Renders the item into its text form. */
    fun encode(): String = FORMAT.encode(this)

    companion object {
        private val FORMAT = FamilyFormat(serializer(), VERSION, false)

        const val VERSION: Int = 1

        /** Reads an item back from its text form. */
        fun decode(text: String): InboxItem = FORMAT.decode(text)
    }
}
