package com.bradania.latex.core

/** The editor's colouring: which stretches of a source are comments, commands, environments, math and braces. */
object LaTeXHighlighter {
    enum class Kind { COMMENT, COMMAND, ENVIRONMENT, MATH, BRACE }

    data class Span(val kind: Kind, val start: Int, val end: Int)

    /**
     * The spans of [text] in order, none overlapping: a math region is one span, `\begin{…}` and
     * `\end{…}` with their names are environment spans.
     */
    fun spans(text: String): List<Span> {
        val lex = TeXTokens(text)
        val tokens = lex.tokens
        val math = MathRegions.all(text)
        val spans = ArrayList<Span>()
        var region = 0
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            while (region < math.size && math[region].end <= token.start) region++
            val inMath = math.getOrNull(region)?.takeIf { token.start >= it.start }
            if (inMath != null) {
                spans.add(Span(Kind.MATH, inMath.start, inMath.end))
                while (i < tokens.size && tokens[i].start < inMath.end) i++
                continue
            }
            val name = lex.commandName(i)
            val group = if (name == "begin" || name == "end") lex.group(i + 1) else null
            when {
                group != null -> {
                    spans.add(Span(Kind.ENVIRONMENT, token.start, group.end))
                    i = group.close
                }
                token.kind == TeXTokens.Kind.COMMAND -> spans.add(Span(Kind.COMMAND, token.start, token.end))
                token.kind == TeXTokens.Kind.COMMENT -> spans.add(Span(Kind.COMMENT, token.start, token.end))
                token.kind == TeXTokens.Kind.BEGIN_GROUP || token.kind == TeXTokens.Kind.END_GROUP ->
                    spans.add(Span(Kind.BRACE, token.start, token.end))
            }
            i++
        }
        return spans
    }
}
