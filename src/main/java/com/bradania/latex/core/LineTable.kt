package com.bradania.latex.core

/**
 * Interns lines as numbers, so that equal lines compare as equal
 * integers across every text added to the same table.
 *
 * Lines taken from a whole text are interned with their terminating
 * newline included.
 */
class LineTable {

    private val numbers = HashMap<String, Int>()
    private val lines = ArrayList<String>()

    /** [text] as the numbers of its lines. */
    fun add(text: String): List<Int> {
        val out = ArrayList<Int>()
        var start = 0
        while (start < text.length) {
            // Each line keeps its '\n', so "a\n" and a bare last "a" get different numbers.
            val end = text.indexOf('\n', start).let { if (it < 0) text.length else it + 1 }
            out.add(number(text.substring(start, end)))
            start = end
        }
        return out
    }

    /**
     * Lines are interned as given, without a newline, so they do not match lines from add(String).
     */
    fun add(lines: List<String>): List<Int> = lines.map(::number)

    /**
     * Lines are joined with no separator, so the text is restored only from numbers made by
     * add(String).
     */
    fun text(numbers: List<Int>): String = numbers.joinToString("") { lines[it] }

    private fun number(line: String): Int =
        numbers.getOrPut(line) { lines.size.also { lines.add(line) } }
}
