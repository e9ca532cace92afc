package com.bradania.latex.core

/** Turns what an engine read into formulas ready to insert. */
object FormulaText {
    private val delimiters = listOf("$$" to "$$", "\\[" to "\\]", "\\(" to "\\)", "$" to "$")

    /**
     * The readings cleaned of code fences and math delimiters and trimmed; blank and repeated
     * ones dropped, at most [limit] kept, in their order.
     */
    fun candidates(lines: List<String>, limit: Int = 3): List<String> =
        lines.map(::clean).filter { it.isNotEmpty() }.distinct().take(limit)

    private fun clean(line: String): String {
        var text = line.trim()
        if (text.startsWith("```")) text = text.removePrefix("```").removePrefix("latex").removeSuffix("```").trim()
        for ((open, close) in delimiters) {
            if (text.length >= open.length + close.length && text.startsWith(open) && text.endsWith(close)) {
                text = text.substring(open.length, text.length - close.length).trim()
                break
            }
        }
        return text
    }
}
