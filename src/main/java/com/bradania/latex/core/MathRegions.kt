package com.bradania.latex.core

/**
 * The math in a LaTeX source: `$…$`, `\(…\)`, `$$…$$`, `\[…\]` and the display math
 * environments. Comments and verbatim are skipped, as is an opening that is never closed.
 */
object MathRegions {
    /**
     * One stretch of math: [start]..[end] spans its delimiters, [bodyStart]..[bodyEnd] the
     * formula between them. [environment] names the environment it is, if any.
     */
    data class Region(
        val start: Int,
        val end: Int,
        val bodyStart: Int,
        val bodyEnd: Int,
        val environment: String?,
        val display: Boolean,
    )

    private val environments = listOf(
        "equation", "align", "gather", "multline", "flalign", "alignat", "eqnarray", "displaymath", "math",
    ).flatMap { listOf(it, "$it*") }.toSet()

    /** Every math region of [text], in source order. */
    fun all(text: String): List<Region> {
        val lex = TeXTokens(text)
        val tokens = lex.tokens
        val regions = ArrayList<Region>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            val command = lex.commandName(i)
            val environment = lex.beginName(i)?.takeIf { it in environments }
            val found: Pair<Region, Int>? = when {
                token.kind == TeXTokens.Kind.MATH_SHIFT -> {
                    val shift = lex.string(token)
                    closing(tokens, i) { it.kind == TeXTokens.Kind.MATH_SHIFT && lex.string(it) == shift }
                        ?.let { j -> Region(token.start, tokens[j].end, token.end, tokens[j].start, null, shift == "$$") to j }
                }
                command == "(" || command == "[" -> {
                    val close = if (command == "(") ")" else "]"
                    closing(tokens, i) { lex.string(it) == "\\$close" }
                        ?.let { j -> Region(token.start, tokens[j].end, token.end, tokens[j].start, null, command == "[") to j }
                }
                environment != null -> {
                    val open = lex.group(i + 1)!!
                    var found: Pair<Region, Int>? = null
                    for (j in open.close + 1 until tokens.size) {
                        if (lex.commandName(j) != "end") continue
                        val name = lex.group(j + 1) ?: continue
                        if (text.substring(name.contentStart, name.contentEnd).trim() != environment) continue
                        found = Region(token.start, name.end, open.end, tokens[j].start, environment, environment != "math") to name.close
                        break
                    }
                    found
                }
                else -> null
            }
            if (found != null) {
                regions.add(found.first)
                i = found.second
            }
            i++
        }
        return regions
    }

    private fun closing(tokens: List<TeXTokens.Token>, from: Int, closes: (TeXTokens.Token) -> Boolean): Int? =
        (from + 1 until tokens.size).firstOrNull { closes(tokens[it]) }

    /** The region whose formula holds [cursor], delimiters excluded; null outside math. */
    fun at(text: String, cursor: Int): Region? = all(text).firstOrNull { cursor in it.bodyStart..it.bodyEnd }

    private val unrendered = Regex("""\\label\s*\{[^{}]*}|\\nonumber\b|\\notag\b""")

    /**
     * The formula of [region] ready to render on its own: [definitions] (the project's macro
     * definitions) first, then the body with comments, labels and tags dropped; a rows-and-columns
     * environment becomes `aligned` or `gathered`. Empty when the body is blank.
     */
    fun formula(text: String, region: Region, definitions: String): String {
        val body = unrendered.replace(TeXSource.masked(text).substring(region.bodyStart, region.bodyEnd), "").trim()
        if (body.isEmpty()) return ""
        val wrapper = when (region.environment?.removeSuffix("*")) {
            "align", "flalign", "alignat", "eqnarray" -> "aligned"
            "gather", "multline" -> "gathered"
            else -> null
        }
        return definitions + if (wrapper == null) body else "\\begin{$wrapper}$body\\end{$wrapper}"
    }
}
