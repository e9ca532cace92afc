package com.bradania.latex.core

import java.util.Locale

/**
 * Whether a BibTeX [BibEntry] refers to a [BradaniaPaper].
 *
 * A reference key on the entry decides it; otherwise a DOI on both sides does;
 * otherwise the folded titles are compared. An entry without a usable title, or a
 * paper whose folded title is empty, yields [UNKNOWN].
 */
enum class PaperMatch {
    SAME,
    DIFFERENT,
    UNKNOWN;

    companion object {
        fun of(entry: BibEntry, paper: BradaniaPaper): PaperMatch {
            val entryRef = ReferenceKeys.ref(entry)
            // A reference key on the entry decides alone. DOIs and titles are then not looked at.
            if (entryRef != null) {
                return if (entryRef == paper.ref) SAME else DIFFERENT
            }
            val entryDoi = entry.doi
            // DOIs are compared as the two sides hold them.
            if (entryDoi != null && paper.doi != null) {
                return if (entryDoi == paper.doi) SAME else DIFFERENT
            }
            val entryTitle = entry.title ?: return UNKNOWN
            val entryKey = foldedTitle(entryTitle).takeIf { it.isNotEmpty() } ?: return UNKNOWN
            val paperKey = foldedTitle(paper.title).takeIf { it.isNotEmpty() } ?: return UNKNOWN
            return if (entryKey == paperKey) SAME else DIFFERENT
        }

        /** Canonical DOI identity: no scheme and no case variation. */
        fun normalizedDoi(doi: String): String {
            var value = doi.trimBlank().lowercase(Locale.ROOT)
            for (prefix in DOI_PREFIXES) {
                value = value.removePrefix(prefix)
            }
            return value
        }

        private val DOI_PREFIXES = listOf(
            "https://doi.org/",
            "http://doi.org/",
            "https://dx.doi.org/",
            "http://dx.doi.org/",
            "doi:",
        )

        /** Character types kept in a folded title: letters, marks and numbers. */
        private val ALPHANUMERIC = setOf(
            Character.UPPERCASE_LETTER,
            Character.LOWERCASE_LETTER,
            Character.TITLECASE_LETTER,
            Character.MODIFIER_LETTER,
            Character.OTHER_LETTER,
            Character.NON_SPACING_MARK,
            Character.ENCLOSING_MARK,
            Character.COMBINING_SPACING_MARK,
            Character.DECIMAL_DIGIT_NUMBER,
            Character.LETTER_NUMBER,
            Character.OTHER_NUMBER,
        )

        /**
         * Whether a folded title has enough characters to identify a paper: 16 for
         * ASCII-only titles, six otherwise. Marks after the first character are not
         * counted.
         */
        fun isDistinctive(folded: String): Boolean {
            val characters = characters(folded)
            // A 15-character ASCII title is not distinctive. Six characters with any non-ASCII
            // code point are.
            return characters >= if (folded.any { it.code > 0x7f }) 6 else 16
        }

        private fun characters(value: String): Int {
            var count = 0
            value.codePoints().forEach { codePoint ->
                if (!BradaniaSearch.isMark(codePoint) || count == 0) count++
            }
            return count
        }

        /** The title after [BradaniaSearch.fold], keeping only letters, marks and numbers. */
        fun foldedTitle(title: String): String {
            val folded = StringBuilder()
            BradaniaSearch.fold(title).codePoints()
                .filter { ALPHANUMERIC.contains(Character.getType(it).toByte()) }
                .forEach(folded::appendCodePoint)
            return folded.toString()
        }
    }
}
