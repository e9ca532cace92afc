package com.bradania.latex.core

/**
 * Words and structures of a document body: words of running text, of headings and of captions
 * and footnotes; headings, floats, inline and displayed formulas. A logogram (a CJK ideograph or
 * kana) counts as a word of its own.
 */
data class WordCount(
    val textWords: Int = 0,
    val headerWords: Int = 0,
    val otherWords: Int = 0,
    val headers: Int = 0,
    val floats: Int = 0,
    val inlineMath: Int = 0,
    val displayMath: Int = 0,
) {
    val words: Int get() = textWords + headerWords + otherWords

    operator fun plus(other: WordCount) = WordCount(
        textWords + other.textWords, headerWords + other.headerWords, otherWords + other.otherWords,
        headers + other.headers, floats + other.floats,
        inlineMath + other.inlineMath, displayMath + other.displayMath,
    )

    companion object {
        private val headings = setOf("part", "chapter", "section", "subsection", "subsubsection", "paragraph", "subparagraph")
        private val others = setOf("caption", "footnote")
        private val includes = setOf("input", "include", "subfile")
        private val floatNames = setOf("figure", "table", "figure*", "table*")

        fun isLogogram(codePoint: Int): Boolean = when (Character.UnicodeScript.of(codePoint)) {
            Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> true
            else -> false
        }

        /**
         * The counts of one file's body (after `\begin{document}` when it has one), with the files
         * it brings in through `\input`, `\include` and `\subfile`, as written.
         */
        fun count(text: String): Pair<WordCount, List<String>> {
            val m = TeXSource.masked(text)
            val marks = TeXSource.environmentMarks(m)
            val from = marks.firstOrNull { it.begin && it.name == "document" }?.end ?: 0
            val to = marks.firstOrNull { !it.begin && it.name == "document" }?.start ?: m.length
            if (from > to) return WordCount() to emptyList()
            val body = StringBuilder(m)
            fun blank(start: Int, end: Int) {
                for (i in maxOf(start, from) until minOf(end, to)) if (body[i] != '\n') body[i] = ' '
            }

            var inline = 0
            var display = 0
            for (region in MathRegions.all(text)) {
                if (region.start < from || region.end > to) continue
                if (region.display) display++ else inline++
                blank(region.start, region.end)
            }
            var headers = 0
            var headerWords = 0
            var otherWords = 0
            val included = ArrayList<String>()
            val noMath = body.toString()
            for ((start, end) in TeXSource.commands(m, headings + others + includes)) {
                if (start < from || start >= to) continue
                val name = m.substring(start + 1, end)
                val args = TeXSource.arguments(m, end, 1, star = name in headings)
                val argument = args.mandatory.firstOrNull()?.of(noMath) ?: continue
                when (name) {
                    in headings -> { headers++; headerWords += words(TeXSource.plain(argument)) }
                    in others -> otherWords += words(TeXSource.plain(argument))
                    else -> included.add(argument.trim())
                }
                blank(start, args.end)
            }
            val floats = marks.count { it.begin && it.name in floatNames && it.start in from until to }
            marks.forEach { blank(it.start, it.end) }
            val textWords = words(TeXSource.plain(body.substring(from, to)))
            return WordCount(textWords, headerWords, otherWords, headers, floats, inline, display) to included
        }

        /**
         * The counts of [main] and of each file it brings in, in reading order, each file once.
         * [read] gives a file's text, [resolve] the project file an `\input` argument names.
         */
        fun project(main: String, read: (String) -> String?, resolve: (String) -> String?): List<Pair<String, WordCount>> {
            val counted = LinkedHashMap<String, WordCount>()
            fun visit(file: String) {
                if (file in counted) return
                val text = read(file) ?: return
                val (count, included) = count(text)
                counted[file] = count
                included.forEach { target -> resolve(target)?.let(::visit) }
            }
            visit(main)
            return counted.toList()
        }

        /** Runs of letters and digits, each logogram a word of its own. */
        private fun words(text: String): Int {
            var count = 0
            var inWord = false
            text.codePoints().forEach { cp ->
                when {
                    isLogogram(cp) -> { count++; inWord = false }
                    Character.isLetterOrDigit(cp) || Character.getType(cp) == Character.NON_SPACING_MARK.toInt() -> {
                        if (!inWord) count++
                        inWord = true
                    }
                    cp == '\''.code || cp == '-'.code || cp == '’'.code -> Unit
                    else -> inWord = false
                }
            }
            return count
        }
    }
}
