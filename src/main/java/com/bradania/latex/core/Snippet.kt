package com.bradania.latex.core

/**
 * Text to insert into the editor, and where to leave the cursor once it is in.
 *
 * [cursor] counts from the start of [text], which makes indentation a pure calculation: a body that
 * continues onto later lines is re-indented to sit where the snippet itself was typed.
 */
data class Snippet(val text: String, val cursor: Int) {

    /** Convenience for snippets whose [cursor] sits right after a fixed [before]. */
    constructor(before: String, after: String = "") : this(before + after, before.length)

    /** Indents every line after the first by [indentation], keeping the cursor in place. */
    fun indented(indentation: String): Snippet {
        // Returns the same instance when nothing would change.
        if (indentation.isEmpty() || '\n' !in text) return this
        // The split at the cursor lets the constructor put the cursor after the indented before.
        // For example, "a\nb" with cursor 3 and indentation "  " gives "a\n  b" with cursor 5.
        val before = text.substring(0, cursor).replace("\n", "\n$indentation")
        val after = text.substring(cursor).replace("\n", "\n$indentation")
        return Snippet(before, after)
    }

    companion object {
        /** The spaces and tabs that start the line holding [offset]. */
        fun indentation(text: String, offset: Int): String {
            // The offset is clamped so that an offset past the end still finds the last line.
            val line = text.substring(TeXSource.lineStart(text, offset.coerceAtMost(text.length)))
            return line.takeWhile { it == ' ' || it == '\t' }
        }
    }

    /**
     * Applies the snippet over [start, end) and returns the new text with the caret left where the
     * user should carry on typing.
     */
    fun applied(into: String, start: Int, end: Int): Pair<String, Int> {
        // Only end is clamped; start must lie within into. The caret lands at start plus cursor,
        // so start 10 and cursor 4 give 14.
        val text = into.substring(0, start) + this.text + into.substring(end.coerceAtMost(into.length))
        return text to start + cursor
    }
}
