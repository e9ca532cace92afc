package com.bradania.latex.core

/** Folding and word splitting shared by the catalogue search and paper matching. */
object BradaniaSearch {
    private val separators = Regex("""[^\p{L}\p{N}]+""")

    /** Lower-cased with combining marks removed, as [Completion.fold]. */
    fun fold(text: String): String = Completion.fold(text)

    /** The folded words of a query: runs of letters and digits. */
    fun words(query: String): List<String> = fold(query).split(separators).filter { it.isNotEmpty() }

    /** Whether the code point is a combining mark (Mn, Me or Mc). */
    fun isMark(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
        Character.NON_SPACING_MARK, Character.ENCLOSING_MARK, Character.COMBINING_SPACING_MARK -> true
        else -> false
    }
}
