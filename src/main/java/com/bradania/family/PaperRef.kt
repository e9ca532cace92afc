package com.bradania.family

import kotlinx.serialization.Serializable

/** Composite reference to a paper, written as `edition:library:id`. */
@Serializable(with = PaperRefSerializer::class)
data class PaperRef(
    val edition: String,
    val library: String,
    val id: String,
) {
    /**
     * Direct construction throws on bad parts; of and parse return null instead.
     */
    init {
        require(valid(edition, library, id)) { "Not a paper ref: $edition:$library:$id" }
    }

    /**
     * Parse reads this form back: the library may hold colons because parse splits at the first
     * and last colon.
     */
    override fun toString(): String = "$edition:$library:$id"

    companion object {
        /** Empty components, or a ':' in the edition or id, are rejected. */
        fun of(edition: String, library: String, id: String): PaperRef? =
            if (valid(edition, library, id)) PaperRef(edition, library, id) else null

        /** Splits at the first and last colon, so only the library may contain colons. */
        fun parse(text: String): PaperRef? {
            val first = text.indexOf(':')
            val last = text.lastIndexOf(':')
            // With one colon, first equals last; with none, first is -1. Example: "a:b:c:d" gives
            // edition a, library b:c, id d.
            if (first < 0 || first == last) return null
            return of(text.substring(0, first), text.substring(first + 1, last), text.substring(last + 1))
        }

        private fun valid(edition: String, library: String, id: String): Boolean =
            edition.isNotEmpty() && library.isNotEmpty() && id.isNotEmpty() &&
                ':' !in edition && ':' !in id
    }
}
