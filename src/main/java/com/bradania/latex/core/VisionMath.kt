package com.bradania.latex.core

/**
 * The part of vision recognition that does not depend on a model or a
 * transport: the image size, the prompt, and reading the reply into
 * candidate formulas.
 */
object VisionMath {

    /** Longest side, in pixels, of the image sent to the model. */
    const val MAXIMUM_SIDE = 1600

    const val SYSTEM =
        "You transcribe mathematical formulas from images into LaTeX."

    /** Asks for up to [candidates] readings, one per line, the most likely first. */
    fun prompt(candidates: Int): String =
        "Transcribe the mathematical formula in the image into LaTeX. " +
            "Reply with the LaTeX only: no \$ or \\[ \\] delimiters, no code fences, no explanation. " +
            "If you are unsure, give up to $candidates readings, one per line, the most likely first. " +
            "If the image has no formula, reply with an empty line."

    // A list marker a model may put in front of a reading.
    private val listMark = Regex("""^(\d+[.)]|[-*•])\s+""")

    /** Turns a reply into readings: drops list markers, empty lines, code fences and prose. */
    fun candidates(reply: String, limit: Int = 3): List<String> {
        val lines = reply.lines()
            .map { withoutListMark(it.trim()) }
            .filter { it.isNotEmpty() && !it.startsWith("```") && !isProse(it) }

        return FormulaText.candidates(lines, limit)
    }

    private fun withoutListMark(line: String): String =
        listMark.find(line)?.let { line.substring(it.range.last + 1) } ?: line

    /** A line without a backslash and with three or more words of at least
        three letters each reads as a sentence, not as a formula. */
    private fun isProse(line: String): Boolean {
        if ('\\' in line) return false
        val words = line.split(' ')
            .map { it.trim('.', ',', ';', ':', '!', '?') }
            .count { it.length >= 3 && it.all { c -> c in 'A'..'Z' || c in 'a'..'z' } }
        return words >= 3
    }
}
