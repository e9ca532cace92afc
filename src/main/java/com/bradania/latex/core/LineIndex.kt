package com.bradania.latex.core

/** Maps offsets to 1-based line numbers and back. */
class LineIndex(text: String) {

    /**
     * starts[i] is where line i + 1 begins. A trailing newline adds an empty last line.
     */
    private val starts: IntArray = buildList {
        add(0)
        var offset = 0
        for (char in text) {
            offset++
            if (char == '\n') add(offset)
        }
    }.toIntArray()

    /** The 1-based line containing [offset]. */
    fun line(offset: Int): Int {
        val at = starts.binarySearch(offset)
        return if (at >= 0) at + 1 else -at - 1
    }

    /** The offset where [line] (1-based) begins. */
    fun start(line: Int): Int = starts[(line - 1).coerceIn(0, starts.size - 1)]

    val count: Int get() = starts.size
}
