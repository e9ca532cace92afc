package com.bradania.latex.core

import java.util.BitSet
import java.util.Locale

/**
 * Which runs of a TeX source are worth checking.
 *
 * Everything that isn't prose is masked first: math, comments, verbatim,
 * the preamble, and the command/environment arguments whose contents the
 * compiler treats as literals. What remains is the running text, and within it
 * words are letter runs, not whitespace-separated tokens, so that `word.` is
 * not reported because the period hangs off the end.
 *
 * `\title` is special-cased: it sits in the masked preamble, but its argument
 * is prose and is checked.
 *
 * Ranges are UTF-16 char offsets into the source, so they can be passed to
 * `substring` directly.
 */
object SpellCheck {

    /**
     * A checkable run, as a half-open range of chars in the source.
     */
    data class Word(val start: Int, val end: Int) {
        /**
         * The range is half-open, so `end` is exclusive and can be passed straight to `substring`.
         */
        fun of(text: String): String = text.substring(start, end)
    }

    /** The words in `text` that deserve a dictionary lookup. */
    fun words(text: String): List<Word> {
        val lex = TeXTokens(text)
        val tokens = lex.tokens

        // Everything the spell-checker must not see, collected first and
        // subtracted from the text runs below.
        val masked = BitSet(text.length)

        // Math is masked before any token is looked at, so a command inside math never unmasks it.
        val math = BitSet(text.length)
        for (region in MathRegions.all(text)) {
            math.set(region.start, region.end)
        }
        masked.or(math)

        // The preamble is not prose.
        val documentStart = tokens.indices.firstOrNull { lex.beginName(it) == "document" }
        // Without a \begin{document}, nothing counts as preamble and \title gets no special
        // treatment.
        if (documentStart != null) {
            // Masks up to the \begin token itself; that token's own argument `document` is masked
            // as a literal argument of begin.
            masked.set(0, tokens[documentStart].start)
        }

        for ((index, token) in tokens.withIndex()) {
            when (token.kind) {
                TeXTokens.Kind.COMMENT, TeXTokens.Kind.VERBATIM ->
                    masked.set(token.start, token.end)

                TeXTokens.Kind.COMMAND -> {
                    val name = lex.commandName(index) ?: ""

                    // \title's argument is prose even though it sits in the
                    // masked preamble.
                    if (name == "title" && documentStart != null && index < documentStart) {
                        // Only the content between the braces is unmasked; the braces stay masked.
                        // Nothing happens if no group follows.
                        lex.group(index + 1)?.let { masked.clear(it.contentStart, it.contentEnd); masked.or(math) }
                    }

                    // Prose commands keep every argument, optional ones included.
                    if (name in PROSE_COMMANDS) continue

                    // Unlisted commands mask no required argument. For \begin the environment's
                    // own arguments are added, e.g. \begin{tabular*}{w}{cols} masks 1 + 2 = 3.
                    var count = CODE_ARGUMENTS[name] ?: 0
                    if (name == "begin") {
                        lex.beginName(index)?.let { count += ENVIRONMENT_ARGUMENTS[it] ?: 0 }
                    }

                    // Trailing optional arguments are masked too, so the lexer
                    // has to be asked for them explicitly.
                    val call = lex.call(index, 2, count)
                    val arguments = (call.optionals + call.required).toMutableList()
                    var cursor = call.end
                    // Takes at most two more optional arguments, stopping early at the first
                    // position where the lexer finds none.
                    while (arguments.size < call.optionals.size + call.required.size + 2) {
                        val extra = lex.optional(cursor) ?: break
                        arguments += extra
                        // The next optional argument is looked for right after this one's closing
                        // bracket.
                        cursor = extra.close + 1
                    }
                    for (argument in arguments) {
                        masked.set(argument.start, argument.end)
                    }
                }

                else -> {}
            }
        }

        val words = mutableListOf<Word>()
        for ((index, token) in tokens.withIndex()) {
            if (token.kind != TeXTokens.Kind.TEXT) continue

            // A run glued to a preceding command, or to a following control
            // symbol, belongs to that command; skip only the touching edges.
            val afterAnInline = index > 0 &&
                tokens[index - 1].kind == TeXTokens.Kind.COMMAND &&
                tokens[index - 1].end == token.start
            // Only control symbols count here, i.e. names starting with a non-letter. A null or
            // empty name gives null, which is not false.
            val beforeAnInline = index + 1 < tokens.size &&
                tokens[index + 1].kind == TeXTokens.Kind.COMMAND &&
                tokens[index + 1].start == token.end &&
                lex.commandName(index + 1)?.firstOrNull()?.let { TeXTokens.isLetter(it) } == false

            for (word in letterRuns(lex.string(token), token.start)) {
                // Only the first char decides, so a run starting in unmasked text is kept even if
                // it runs into a masked range.
                if (masked[word.start]) continue
                if (afterAnInline && word.start == token.start) continue
                if (beforeAnInline && word.end == token.end) continue
                if (!worthChecking(word.of(text))) continue
                words += word
            }
        }
        return words
    }

    /**
     * Maximal runs of letters, as char offsets from `base`.
     *
     * Decimal digits stay inside a run, so that a run containing one is
     * dropped as a whole by worthChecking.
     */
    private fun letterRuns(text: String, base: Int): List<Word> {
        val words = mutableListOf<Word>()
        var start = -1
        var offset = 0
        // Works on code points but counts offsets in UTF-16 chars, so a supplementary character
        // advances the offset by 2.
        val cps = text.codePoints().toArray()
        for (i in cps.indices) {
            val cp = cps[i]
            // An apostrophe between letters stays inside the word.
            val joiner = (cp == '\''.code || cp == '\u2019'.code) &&
                start >= 0 && i + 1 < cps.size && isLetter(cps[i + 1])
            // An apostrophe only joins when a run is already open and a letter follows, so "don't"
            // is one run while "dogs'" ends at the s.
            if (isLetter(cp) || Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt() || joiner) {
                if (start < 0) start = offset
            } else if (start >= 0) {
                words += Word(base + start, base + offset)
                start = -1
            }
            offset += Character.charCount(cp)
        }
        if (start >= 0) words += Word(base + start, base + offset)
        return words
    }

    /**
     * Letters for the purpose of forming words: alphabetic code points and
     * combining marks, excluding logograms (the same predicate as WordCount)
     * and number forms.
     */
    private fun isLetter(codePoint: Int): Boolean {
        val type = Character.getType(codePoint)
        val combining = type == Character.NON_SPACING_MARK.toInt() ||
            type == Character.COMBINING_SPACING_MARK.toInt()
        return (Character.isAlphabetic(codePoint) || combining) &&
            !WordCount.isLogogram(codePoint) &&
            // Letter numbers count as alphabetic.
            !isNumeric(codePoint)
    }

    private fun isNumeric(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt(),
        -> true
        else -> false
    }

    /**
     * Whether a run looks like prose rather than an identifier.
     *
     * Skipped are:
     *   - Runs of at most one code point that is not a non-spacing mark.
     *   - Anything with a number in it, such as `RFC2616` or `e836f48`.
     *   - All-capital runs with cased letters, i.e. acronyms.
     */
    private fun worthChecking(word: String): Boolean {
        // A base letter plus a combining acute counts as one, so "é" written in decomposed form is
        // skipped.
        if (word.codePoints().filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }.count() <= 1) {
            return false
        }
        if (word.codePoints().anyMatch(::isNumeric)) {
            return false
        }
        // Runs without cased letters are equal in both cases and are kept.
        if (word.uppercase() == word && word != word.lowercase()) {
            return false
        }
        return true
    }

    /**
     * BCP-47 tag of the language a document should be checked in.
     *
     * `document` is what the document declares, `appLanguage` what the user
     * speaks. Returns the tag a checker should load, or null to check nothing.
     */
    fun language(document: String?, appLanguage: String): String? {
        if (document != null) {
            // A declared tag is returned unchanged, underscores included; an unspaced language
            // disables checking.
            return if (base(document) in UNSPACED) null else document
        }
        // An unspaced app language falls back to en-US instead of disabling checking.
        return if (base(appLanguage) in UNSPACED) "en-US" else appLanguage
    }

    private fun base(tag: String): String {
        // "zh_TW" becomes "zh" and "ja-JP" becomes "ja".
        return tag.replace('_', '-').substringBefore('-').lowercase(Locale.ROOT)
    }

    /*
     * Number of required arguments, per command, whose contents are not
     * prose and are masked.
     */
    private val CODE_ARGUMENTS: Map<String, Int> = buildMap {
        // commands with one literal argument
        for (it in """label ref eqref autoref cref Cref pageref nameref vref labelcref cpageref
            cite citep citet citealp citealt citeauthor citeyear Citep Citet parencite Parencite
            textcite Textcite autocite Autocite footcite smartcite supercite nocite fullcite citetitle citenum
            usepackage RequirePackage documentclass input include includeonly subfile includegraphics
            bibliography bibliographystyle addbibresource url nolinkurl path texttt verb lstinline
            begin end pagestyle thispagestyle pagenumbering hspace vspace color pagecolor graphicspath
            hypersetup geometry lstset captionsetup setmainfont setsansfont setmonofont setCJKmainfont
            newfontfamily selectlanguage bibitem fontfamily usetikzlibrary tikzset pgfplotsset
            newcounter stepcounter refstepcounter value arabic roman alph cline includepdf href
            hyperlink hypertarget textcolor colorbox""".split(Regex("\\s+"))) {
            // The list starts and ends with a name, so splitting on whitespace yields no empty
            // entry. A name listed again further down overwrites this count.
            put(it, 1)
        }
        // commands with two literal arguments
        for (it in """setlength addtolength setcounter addtocounter definecolor newtheorem
            renewcommand newcommand providecommand DeclareMathOperator colorlet multicolumn multirow""".split(Regex("\\s+"))) {
            put(it, 2)
        }
        // \newenvironment{name}{begin}{end}
        for (it in "newenvironment renewenvironment".split(' ')) put(it, 3)
    }

    /**
     * Commands whose arguments are prose and are never masked.
     */
    private val PROSE_COMMANDS = setOf(
        "item", "section", "subsection", "subsubsection", "chapter", "part",
        "paragraph", "caption", "footnote",
    )

    /** Required braced arguments per environment, masked after \begin{name}. */
    private val ENVIRONMENT_ARGUMENTS = mapOf(
        "tabular" to 1, "tabular*" to 2, "tabularx" to 2, "array" to 1, "minipage" to 1,
        "subfigure" to 1, "subtable" to 1, "wrapfigure" to 2, "wraptable" to 2, "column" to 1,
        "minted" to 1, "thebibliography" to 1, "otherlanguage" to 1,
        "longtable" to 1, "multicols" to 1,
    )

    /** Languages written without spaces between words. */
    private val UNSPACED = setOf("ja", "zh", "th", "lo", "km", "my")
}
