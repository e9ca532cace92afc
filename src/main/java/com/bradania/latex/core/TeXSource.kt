package com.bradania.latex.core

import java.text.Normalizer

/**
 * Text-level helpers: argument scanning that respects nested groups, scans that only ever
 * see real code (comments and verbatim masked out), and a plain-text approximation of the
 * usual inline macros.
 *
 * All positions are indices into the *masked* string, which has the same length as the
 * original, so offsets line up with the source.
 */
object TeXSource {

    /** Replaces comments and verbatim content with spaces, keeping offsets and line breaks. */
    fun masked(text: String): String {
        val chars = text.toCharArray()
        for (token in TeXTokens(text).tokens) {
            if (token.kind == TeXTokens.Kind.COMMENT || token.kind == TeXTokens.Kind.VERBATIM) {
                // Newlines are kept so line breaks stay in place, and the length never changes.
                for (i in token.start until token.end) if (chars[i] != '\n') chars[i] = ' '
            }
        }
        return String(chars)
    }

    // ---- line and argument scanning -------------------------------------------

    /** Index of the start of the line containing [i]. */
    fun lineStart(text: String, i: Int): Int =
        text.lastIndexOf('\n', i - 1) + 1

    /** Index of the end of the line containing [i] (the newline, or the text length). */
    fun lineEnd(text: String, i: Int): Int =
        text.indexOf('\n', i).let { if (it < 0) text.length else it }

    /** Index just past the end of the command word or control symbol starting at [i]. */
    fun commandEnd(text: String, i: Int): Int {
        var j = i + 1
        if (j >= text.length) return j
        if (!TeXTokens.isLetter(text[j])) return i + 2
        while (j < text.length && TeXTokens.isLetter(text[j])) j++
        return j
    }

    /** First index from [from] that is not a space, tab or carriage return; skips at most one newline. */
    fun skipSpaces(text: String, from: Int): Int {
        var j = from
        var newlines = 0
        while (j < text.length) {
            when (text[j]) {
                ' ', '\t', '\r' -> j++
                '\n' -> if (newlines == 0) { newlines++; j++ } else return j
                else -> return j
            }
        }
        return j
    }

    /**
     * Index just past the group matching the `{` or `[` at [open], or -1 if unbalanced.
     * Only braces nest; a bracket group ends at the first `]` outside braces.
     */
    fun groupEnd(text: String, open: Int): Int {
        // A backslash skips itself and the next character, so `\{`, `\}` and `\]` never open or
        // close a group.
        var j = open
        if (j >= text.length) return -1
        val bracket = text[j] == '['
        var depth = 0
        while (j < text.length) {
            val c = text[j]
            if (c == '\\') { j += 2; continue }
            // For a brace group the opening `{` brings depth to 1, so the matching `}` brings it
            // back to 0.
            if (c == '{') depth++
            else if (c == ']') {
                // The opening `[` is not counted, so depth is 0 outside braces, and a `]` inside
                // braces does not end the group.
                if (bracket && depth == 0) return j + 1
            } else if (c == '}') {
                depth--
                if (!bracket && depth == 0) return j + 1
                if (depth < 0) return -1
            }
            j++
        }
        return -1
    }

    /** The inside of the braced argument following [from] (after spaces), paired with its end. */
    fun braced(text: String, from: Int): Pair<Int, String>? {
        val open = skipSpaces(text, from)
        if (open >= text.length || text[open] != '{') return null
        val end = groupEnd(text, open).takeIf { it >= 0 } ?: return null
        return end to text.substring(open + 1, end - 1).trim()
    }

    // ---- command argument scanning --------------------------------------------

    /** One argument group in a command's argument list. */
    data class Argument(val optional: Boolean, val start: Int, val end: Int) {
        /** The raw interior of the group in [text]. */
        fun of(text: String): String = text.substring(start, end)
    }

    /** What followed a command name: the star, the bracket groups and the groups taken. */
    data class Arguments(val star: Boolean, val list: List<Argument>, val end: Int) {
        val mandatory: List<Argument> get() = list.filter { !it.optional }
        val optional: List<Argument> get() = list.filter { it.optional }
    }

    /**
     * The arguments following a command whose name ends at [from]: an optional star (when
     * [star] is true, for commands that have a starred form), then bracket and braced groups
     * until [mandatory] braced groups have been taken.
     *
     * [mandatory] = 0 takes every bracket group instead and no braced ones. A bracket group
     * after the mandatory slots are filled is never taken.
     */
    fun arguments(text: String, from: Int, mandatory: Int, star: Boolean = true): Arguments {
        var j = from
        val starred = star && j < text.length && text[j] == '*'
        if (starred) j++
        val collected = ArrayList<Argument>()
        var filled = 0
        while (true) {
            val at = skipSpaces(text, j)
            if (at < text.length) {
                // With mandatory = 0 every bracket group is optional; once the mandatory slots are
                // filled, no bracket group is taken.
                val o = text[at] == '[' && (filled < mandatory || mandatory == 0)
                if (o || text[at] == '{' && filled < mandatory) {
                    val end = groupEnd(text, at)
                    if (end >= 0) {
                        // Start and end exclude the delimiters, so `of` gives only the interior.
                        collected.add(Argument(o, at + 1, end - 1))
                        if (!o) filled++
                        j = end
                        continue
                    }
                }
            }
            // Stops at anything else, including an unbalanced group; end stays just past the last
            // group taken.
            break
        }
        return Arguments(starred, collected, j)
    }

    /** Every command occurrence in [masked]: the backslash at the first offset, the name end at the second. */
    fun commands(masked: String, names: Set<String>? = null): Sequence<Pair<Int, Int>> = sequence {
        var i = masked.indexOf('\\')
        while (i >= 0) {
            val end = commandEnd(masked, i)
            // A lone backslash at the end of the text has no name and is skipped.
            if (end > i + 1) {
                val name = masked.substring(i + 1, end)
                if (names == null || name in names) yield(i to end)
            }
            // Searching on from end means the second backslash of `\\` is never seen as a command
            // start.
            i = masked.indexOf('\\', end)
        }
    }

    /** One `\begin{…}` or `\end{…}` mark. */
    data class EnvironmentMark(val begin: Boolean, val name: String, val start: Int, val end: Int)

    /** Every `\begin`/`\end` of [masked] with a braced name, in source order. */
    fun environmentMarks(masked: String): List<EnvironmentMark> =
        commands(masked, setOf("begin", "end")).mapNotNull { (start, end) ->
            val braced = braced(masked, end) ?: return@mapNotNull null
            /**
             * Only "begin" and "end" reach here, so the letter after the backslash tells them
             * apart.
             */
            EnvironmentMark(masked[start + 1] == 'b', braced.second, start, braced.first)
        }.toList()

    // ---- plain text approximation ---------------------------------------------

    private val accents = mapOf(
        "'" to '\u0301', "`" to '\u0300', "^" to '\u0302', "\"" to '\u0308', "~" to '\u0303',
        "=" to '\u0304', "." to '\u0307', "u" to '\u0306', "v" to '\u030C', "H" to '\u030B',
        "c" to '\u0327', "k" to '\u0328', "r" to '\u030A', "d" to '\u0323', "b" to '\u0331',
    )

    private val letters = mapOf(
        "ss" to "ß", "ae" to "æ", "AE" to "Æ", "oe" to "œ", "OE" to "Œ",
        "o" to "ø", "O" to "Ø", "aa" to "å", "AA" to "Å", "l" to "ł", "L" to "Ł",
        "i" to "ı", "j" to "ȷ",
    )

    private val symbols = mapOf(
        "TeX" to "TeX", "LaTeX" to "LaTeX", "LaTeXe" to "LaTeX2ε", "BibTeX" to "BibTeX",
        "textbackslash" to "\\", "textendash" to "–", "textemdash" to "—", "dots" to "…",
        "ldots" to "…", "textellipsis" to "…", "S" to "§", "copyright" to "©",
        "textregistered" to "®", "texttrademark" to "™", "euro" to "€", "pounds" to "£",
    )

    private val escapedSymbols = setOf('&', '%', '$', '#', '_', '{', '}')

    // Commands dropped together with their arguments in plain text.
    private val plainDropped = setOf(
        "label", "index", "footnote", "footnotemark", "footnotetext",
        "cite", "citep", "citet", "ref", "eqref", "cref", "Cref", "autoref", "nameref",
        "pageref", "thanks", "vspace", "hspace", "includegraphics", "glossary",
    )

    /**
     * A text approximation of [latex]: comments gone, braces and math shifts dropped,
     * accents, letters and symbols turned into characters, other macros removed.
     */
    fun plain(latex: String): String {
        val s = masked(latex)
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\\' -> i = plainCommand(s, i, out)
                c == '$' || c == '}' || c == '{' || c == '&' || c == '#' -> i++
                c == '~' -> { out.append(' '); i++ }
                // Checked before "--" so an em dash is not read as an en dash plus a hyphen.
                s.startsWith("---", i) -> { out.append('—'); i += 3 }
                s.startsWith("--", i) -> { out.append('–'); i += 2 }
                s.startsWith("``", i) -> { out.append('“'); i += 2 }
                s.startsWith("''", i) -> { out.append('”'); i += 2 }
                else -> { out.append(c); i++ }
            }
        }
        // Masked comments leave runs of spaces; they collapse to one here.
        return whiteSpace.replace(out.toString(), " ").trim()
    }

    private fun accented(text: String, i: Int): Pair<String, Int>? {
        if (i >= text.length || text[i] != '\\') return null
        val accentEnd = commandEnd(text, i)
        val accent = accents[text.substring(i + 1, accentEnd)] ?: return null
        var j = if (TeXTokens.isLetter(text.getOrElse(i + 1) { ' ' })) skipSpaces(text, accentEnd) else accentEnd
        val braced = j < text.length && text[j] == '{'
        if (braced) j++
        if (j >= text.length) return null
        val base: String
        if (text[j] == '\\') {
            val baseEnd = commandEnd(text, j)
            val name = text.substring(j + 1, baseEnd)
            // `\i` and `\j` become dotted letters so the accent composes: `\'{\i}` gives "í".
            base = if (name == "i") "i" else if (name == "j") "j" else letters[name] ?: return null
            j = baseEnd
        } else {
            if (!text[j].isLetter()) return null
            base = text[j].toString()
            j++
        }
        if (braced) {
            if (j >= text.length || text[j] != '}') return null
            j++
        }
        // NFC joins base and mark where a precomposed character exists: "e" plus U+0301 gives "é";
        // otherwise the two code points remain.
        return Normalizer.normalize(base + accent, Normalizer.Form.NFC) to j
    }

    private fun plainCommand(s: String, i: Int, out: StringBuilder): Int {
        // Accents come first, since names like "d", "b" and "u" would otherwise fall to the last
        // branch and be removed.
        accented(s, i)?.let { (accent, end) -> out.append(accent); return end }
        val end = commandEnd(s, i)
        val name = s.substring(i + 1, end)
        return when {
            name.length == 1 && name[0] in escapedSymbols -> { out.append(name); end }
            // Also drops an optional spacing group, as in `\\[2pt]`.
            name == "\\" -> { out.append(' '); arguments(s, end, 0).end }
            name == " " || name == "quad" || name == "qquad" -> { out.append(' '); end }
            // A letter-named command takes the spaces after it, as TeX does.
            letters.containsKey(name) -> { out.append(letters.getValue(name)); skipSpaces(s, end) }
            symbols.containsKey(name) -> {
                out.append(symbols.getValue(name))
                if (name[0].isLetter()) skipSpaces(s, end) else end
            }
            // Drops the brackets and the one braced group: `\cite[p.~3]{key}` vanishes.
            name in plainDropped -> arguments(s, end, 1).end
            else -> arguments(s, end, 0).end
        }
    }

    private val whiteSpace = Regex("\\s+")
}
