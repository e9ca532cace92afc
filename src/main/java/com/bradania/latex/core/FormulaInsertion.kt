package com.bradania.latex.core

/**
 * A read formula comes to the cursor wrapped in math delimiters: inline when mid-sentence,
 * display on an empty line.
 */
object FormulaInsertion {
    enum class Mode(val id: String) { INLINE("inline"), DISPLAY("display") }

    /** The cursor-line policy: inside math ([MathRegions.at]) the formula is bare (null); at a blank
     * line it is a display; in prose it flows inline. */
    fun mode(text: String, cursor: Int): Mode? {
        // Inside math, adding delimiters would nest one math region in another.
        if (MathRegions.at(text, cursor) != null) return null
        // A cursor out of range uses the first or last line.
        val here = cursor.coerceIn(0, text.length)
        val line = text.substring(TeXSource.lineStart(text, here), TeXSource.lineEnd(text, here))
        return if (line.isBlank()) Mode.DISPLAY else Mode.INLINE
    }

    /** The text to insert for [mode]. */
    fun snippet(latex: String, mode: Mode?): Snippet = when (mode) {
        null -> Snippet(latex)
        // Each escaped dollar is a literal one, so x^2 becomes $x^2$.
        Mode.INLINE -> Snippet("\$$latex\$")
        Mode.DISPLAY -> Snippet("\\begin{equation}\n  $latex\n\\end{equation}")
    }
}
