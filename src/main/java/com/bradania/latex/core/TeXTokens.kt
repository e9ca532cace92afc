package com.bradania.latex.core

/**
 * Lexes the whole text once on construction. Tokens hold half-open offsets into text and follow
 * each other with no gaps, so joining string(t) over all tokens gives text back.
 */
class TeXTokens(val text: String) {
    val tokens: List<Token> = lex()

    data class Token(val kind: Kind, val start: Int, val end: Int)

    enum class Kind {
        COMMAND,
        BEGIN_GROUP,
        END_GROUP,
        BEGIN_OPTIONAL,
        END_OPTIONAL,
        MATH_SHIFT,
        COMMENT,
        SPACE,
        NEWLINE,
        SPECIAL,
        TEXT,
        VERBATIM,
    }

    /**
     * open and close are token indexes of the brackets. contentStart and contentEnd are text
     * offsets without the brackets; start and end are text offsets that include them.
     */
    data class Argument(
        val open: Int,
        val close: Int,
        val contentStart: Int,
        val contentEnd: Int,
        val start: Int,
        val end: Int,
    )

    class Call(
        val star: Boolean,
        val optionals: List<Argument>,
        val required: List<Argument>,
        val end: Int,
    )

    fun string(t: Token): String = text.substring(t.start, t.end)

    fun commandName(index: Int): String? =
        tokens.getOrNull(index)?.takeIf { it.kind == Kind.COMMAND }?.let { text.substring(it.start + 1, it.end) }

    // Skips spaces, comments and single line breaks; stops at a paragraph break.
    fun skipSpace(index: Int): Int {
        var newlines = 0
        for (i in index..<tokens.size) {
            when (tokens[i].kind) {
                Kind.SPACE, Kind.COMMENT -> Unit
                Kind.NEWLINE -> newlines++
                else -> return i
            }
            // Returns at the second line break, which callers then see as a token that opens
            // nothing.
            if (newlines > 1) {
                return i
            }
        }
        // A start already past the end is returned unchanged.
        return maxOf(index, tokens.size)
    }

    fun group(index: Int): Argument? {
        val open = skipSpace(index)
        if (open >= tokens.size || tokens[open].kind != Kind.BEGIN_GROUP) {
            return null
        }
        // The loop starts on the opening brace, so the first pass sets depth to 1.
        var depth = 0
        for (i in open..<tokens.size) {
            when (tokens[i].kind) {
                Kind.BEGIN_GROUP -> depth++
                Kind.END_GROUP -> if (--depth == 0) {
                    return argument(open, i)
                }

                else -> Unit
            }
        }
        return null
    }

    fun optional(index: Int): Argument? {
        val open = skipSpace(index)
        if (open >= tokens.size || tokens[open].kind != Kind.BEGIN_OPTIONAL) {
            return null
        }
        // Only braces are counted. In [{a]b}] the inner ']' sits at depth 1, so the argument
        // closes at the last bracket.
        var depth = 0
        for (i in open + 1..<tokens.size) {
            when (tokens[i].kind) {
                Kind.END_OPTIONAL -> if (depth <= 0) {
                    return argument(open, i)
                }

                Kind.BEGIN_GROUP -> depth++
                Kind.END_GROUP   -> depth--
                Kind.NEWLINE     -> if (tokens.subList(i + 1, tokens.size).firstOrNull { it.kind != Kind.SPACE }?.kind == Kind.NEWLINE) {
                    return null
                }

                else             -> Unit
            }
            // A '}' that closes a group opened before '[' means the bracket was not an argument.
            if (depth < 0) {
                return null
            }
        }
        return null
    }

    private fun argument(open: Int, close: Int) =
        Argument(open, close, tokens[open].end, tokens[close].start, tokens[open].start, tokens[close].end)

    internal fun skipStar(index: Int): Int {
        val token = tokens.getOrNull(index) ?: return index
        // '*foo' lexes as one TEXT token, so it does not count as a star.
        if (token.kind != Kind.TEXT || text[token.start] != '*' || token.end - token.start != 1) {
            return index
        }
        return index + 1
    }

    /**
     * Each pass tries an optional argument first, so up to maxOptionals may come before or between
     * required ones. A missing group ends the loop early and leaves required shorter than asked.
     * With required = 0, nothing after the star is read.
     */
    fun call(index: Int, maxOptionals: Int = 2, required: Int): Call {
        var position = skipStar(index + 1)
        val star = position != index + 1
        val optionals = ArrayList<Argument>()
        val mandatory = ArrayList<Argument>()
        while (mandatory.size < required) {
            val optional = optional(position)
            // Once maxOptionals are taken, a further '[' fails group() and ends the loop.
            if (optional != null && optionals.size < maxOptionals) {
                optionals.add(optional)
                position = optional.close + 1
                continue
            }
            val argument = group(position) ?: break
            mandatory.add(argument)
            position = argument.close + 1
        }
        return Call(star, optionals, mandatory, position)
    }

    fun beginName(index: Int): String? {
        if (commandName(index) != "begin") {
            return null
        }
        return group(index + 1)?.let { text.substring(it.contentStart, it.contentEnd).trim() }
    }

    private fun lex(): List<Token> {
        val result = ArrayList<Token>(text.length / 3)
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '\\' -> {
                    val start = index
                    index++
                    if (index < text.length && isLetter(text[index])) {
                        do {
                            index++
                        } while (index < text.length && isLetter(text[index]))
                    } else if (index < text.length) {
                        // A control symbol keeps both halves of a surrogate pair together.
                        index += if (text[index].isHighSurrogate() && index + 1 < text.length) 2 else 1
                    }
                    result.add(Token(Kind.COMMAND, start, index))
                    val command = text.substring(start + 1, index)
                    // The argument is read raw here, before normal lexing can split it.
                    if (command == "verb" || command == "lstinline") {
                        index = inlineVerbatim(index, command == "lstinline", result)
                    }
                }

                '{' -> {
                    result.add(Token(Kind.BEGIN_GROUP, index, index + 1))
                    index++
                }

                '}' -> {
                    result.add(Token(Kind.END_GROUP, index, index + 1))
                    val end = index + 1
                    // After \begin{name} of a verbatim environment, the body is a single token.
                    val environment = verbatimBody(result)
                    // Lexing resumes at \end{name}, which is then lexed normally.
                    index = if (environment == null) end else verbatimEnvironment(end, environment, result)
                }

                '[' -> {
                    result.add(Token(Kind.BEGIN_OPTIONAL, index, index + 1))
                    index++
                }

                ']' -> {
                    result.add(Token(Kind.END_OPTIONAL, index, index + 1))
                    index++
                }

                '$' -> {
                    val length = if (index + 1 < text.length && text[index + 1] == '$') 2 else 1
                    result.add(Token(Kind.MATH_SHIFT, index, index + length))
                    index += length
                }

                '%' -> {
                    val start = index
                    // The newline stays outside the comment and still counts toward paragraph
                    // breaks.
                    while (index < text.length && text[index] != '\n') {
                        index++
                    }
                    result.add(Token(Kind.COMMENT, start, index))
                }

                '\n' -> {
                    result.add(Token(Kind.NEWLINE, index, index + 1))
                    index++
                }

                ' ', '\t', '\r' -> {
                    val start = index
                    // '\r' joins the space run, so CRLF lexes as SPACE then NEWLINE.
                    while (index < text.length && (text[index] == ' ' || text[index] == '\t' || text[index] == '\r')) {
                        index++
                    }
                    result.add(Token(Kind.SPACE, start, index))
                }

                '#', '&', '^', '_', '~' -> {
                    result.add(Token(Kind.SPECIAL, index, index + 1))
                    index++
                }

                else -> {
                    val start = index
                    index++
                    while (index < text.length && !isDelimiter(text[index])) {
                        index++
                    }
                    result.add(Token(Kind.TEXT, start, index))
                }
            }
        }
        return result
    }

    // Reads the delimited argument of \verb or \lstinline; returns start unchanged if there is none.
    private fun inlineVerbatim(start: Int, braces: Boolean, out: MutableList<Token>): Int {
        var index = start
        // '*' is not a letter, so it ended the command name and belongs to the argument.
        if (index < text.length && text[index] == '*') {
            index++
        }
        if (braces && index < text.length && text[index] == '[') {
            return start
        }
        // There is no delimiter at the end of text, at a line break, at a space or at a letter.
        if (index >= text.length || text[index] == '\n' || text[index] == ' ' || isLetter(text[index])) {
            return start
        }
        val delimiter = if (braces && text[index] == '{') {
            '}'
        } else {
            text[index]
        }
        do {
            index++
        } while (index < text.length && text[index] != delimiter && text[index] != '\n')
        if (index >= text.length || text[index] != delimiter) {
            return start
        }
        index++
        out.add(Token(Kind.VERBATIM, start, index))
        return index
    }

    /**
     * Matches only \begin, '{', one TEXT token and '}' with nothing between, so \begin {verbatim}
     * does not match.
     */
    private fun verbatimBody(out: List<Token>): String? {
        if (out.size < 4) {
            return null
        }
        if (out[out.size - 2].kind != Kind.TEXT || out[out.size - 3].kind != Kind.BEGIN_GROUP) {
            return null
        }
        if (out[out.size - 4].kind != Kind.COMMAND || text.substring(out[out.size - 4].start, out[out.size - 4].end) != "\\begin") {
            return null
        }
        val name = text.substring(out[out.size - 2].start, out[out.size - 2].end)
        return name.takeIf(verbatimEnvironments::contains)
    }

    private fun verbatimEnvironment(start: Int, name: String, out: MutableList<Token>): Int {
        // The search is exact, so \end {name} is not found. With no match, the body runs to the
        // end of text.
        val end = text.indexOf("\\end{$name}", start).let {
            if (it < 0) {
                text.length
            } else {
                it
            }
        }
        // An empty body adds no token.
        if (end > start) {
            out.add(Token(Kind.VERBATIM, start, end))
        }
        return end
    }

    companion object {
        fun isLetter(char: Char) = char in 'A'..'Z' || char in 'a'..'z' || char == '@'

        private val verbatimEnvironments = setOf("verbatim", "verbatim*", "Verbatim", "Verbatim*", "BVerbatim", "LVerbatim", "lstlisting", "minted", "comment", "filecontents", "filecontents*", "spverbatim")
        private val delimiters = setOf(' ', '\t', '\r', '\n', '{', '}', '[', ']', '$', '%', '\\', '#', '&', '~', '^', '_')

        private fun isDelimiter(char: Char) = char in delimiters
    }
}
