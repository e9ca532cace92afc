package com.bradania.latex.core

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.ranges.IntRange

/**
 * Find and replace across a project's text files.
 *
 * Everything here is a pure function over `(path, text)` pairs with
 * ranges given as character offsets into the file text.
 */
object ProjectSearch {

    /** One occurrence plus the data needed to both show a snippet and
     *  replace exactly this occurrence later. */
    data class Match(
        val file: String,
        /** Half-open [start, end) offsets into the whole file text. */
        val start: Int,
        val end: Int,
        /** Line of the match start, as reported by [LineIndex]. */
        val line: Int,
        val lineText: String,
        /** Range of the match within lineText. */
        val inLine: IntRange,
    )

    data class Options(
        val query: String,
        val regex: Boolean = false,
        val caseSensitive: Boolean = false,
        val wholeWord: Boolean = false,
    )

    class InvalidPattern(message: String) : Exception(message) {
    }

    /**
     * Builds the search pattern: the query is quoted unless in regex
     * mode, optionally wrapped in whole-word lookarounds, and compiled
     * multi-line (plus case-insensitive unless case-sensitive).
     */
    fun pattern(options: Options): Regex {
        val body = if (options.regex) options.query else Pattern.quote(options.query)
        // Letters, digits and underscore count as word characters. The non-capturing group keeps a
        // regex alternation such as "a|b" entirely between both lookarounds.
        val wrapped = if (options.wholeWord) "(?<![\\p{L}\\p{N}_])(?:$body)(?![\\p{L}\\p{N}_])" else body

        // MULTILINE lets ^ and $ match at every line boundary. UNICODE_CASE extends case folding
        // beyond ASCII letters.
        val flags = Pattern.MULTILINE or (if (options.caseSensitive) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        val compiled = try {
            Pattern.compile(wrapped, flags)
        } catch (e: PatternSyntaxException) {
            // The description leaves out the pattern excerpt and caret that the full message adds.
            throw InvalidPattern(e.description ?: e.message ?: "")
        }
        return compiled.toRegex()
    }

    fun find(file: String, text: String, options: Options, limit: Int = Int.MAX_VALUE): List<Match> {
        // An empty query would match the empty string at every offset, so it yields no matches.
        if (options.query.isEmpty()) return emptyList()
        val re = pattern(options)
        val index = LineIndex(text)

        return re.findAll(text)
            .filter { it.range.last >= it.range.first } // skip empty matches
            .take(limit)
            .map { m ->
                val start = m.range.first
                // Kotlin ranges are inclusive, so a match over 4..6 gives the half-open end 7.
                val end = m.range.last + 1
                val line = index.line(start)
                val lineStart = index.start(line)
                val lineEnd = TeXSource.lineEnd(text, lineStart)
                // Multi-line matches (e.g. \s in regex) clamp to the line
                // shown.
                val clampedEnd = minOf(end, lineEnd)
                Match(
                    file = file,
                    start = start,
                    end = end,
                    line = line,
                    lineText = text.substring(lineStart, lineEnd),
                    inLine = (start - lineStart)..(clampedEnd - 1 - lineStart),
                )
            }
            .toList()
    }

    data class Results(val matches: List<Match>, val truncated: Boolean) {
        /** Number of distinct files contributing matches. */
        val files: Int
            get() = matches.map { it.file }.distinct().size
    }

    fun findAll(files: List<Pair<String, String>>, options: Options, limit: Int = 2000): Results {
        val all = mutableListOf<Match>()
        for ((path, text) in files) {
            // Ask for exactly enough to know whether we truncated, then
            // stop scanning files.
            all += find(path, text, options, limit + 1 - all.size)
            // Because limit + 1 matches are requested, a 2001st match with limit 2000 marks the
            // result truncated, and only 2000 are kept.
            if (all.size > limit) return Results(all.take(limit), truncated = true)
        }
        return Results(all, truncated = false)
    }

    /**
     * Replace one occurrence, re-running the pattern at `match.start`
     * over the whole string and verifying it lands exactly on the
     * recorded range — stale match offsets must never produce a stray
     * replacement elsewhere.
     */
    fun replaceOne(text: String, match: Match, options: Options, with: String): String? {
        // The whole text is passed, so lookbehinds still see the characters before match.start.
        val m = pattern(options).find(text, startIndex = match.start)
        // If the text changed since the search, the occurrence may start elsewhere or have a
        // different length. It is then left alone, and null is returned.
        if (m == null || m.range.first != match.start || m.range.last + 1 != match.end) return null
        return text.substring(0, match.start) + expand(m, options, with) + text.substring(match.end)
    }

    /**
     * Replace every non-empty match in one file's text. Returns the new
     * text and the count actually replaced.
     */
    fun replaceAll(text: String, options: Options, with: String): Pair<String, Int> {
        if (options.query.isEmpty()) return text to 0
        val out = StringBuilder()
        var cursor = 0
        var count = 0
        for (m in pattern(options).findAll(text)) {
            // Empty matches are skipped, the same as in find, so the count agrees with the search
            // results.
            if (m.range.last < m.range.first) continue
            out.append(text, cursor, m.range.first).append(expand(m, options, with))
            cursor = m.range.last + 1
            count++
        }
        out.append(text, cursor, text.length)
        return out.toString() to count
    }

    /**
     * Expand the replacement template against a match: in regex mode
     * `$n` inserts capture group n (taking as many digits as still name
     * an existing group); everything else is literal. In plain-string
     * mode the template is returned unchanged.
     */
    private fun expand(m: MatchResult, options: Options, with: String): String {
        // In plain mode a '$' in the template is literal.
        if (!options.regex) return with
        val out = StringBuilder()
        var i = 0
        while (i < with.length) {
            val c = with[i]
            if (c != '$' || i + 1 >= with.length || with[i + 1] !in '0'..'9') {
                out.append(c); i++; continue
            }
            var idx = with[i + 1] - '0'
            i += 2
            // Digits are taken only while they still name a group. With groups.size 3, "$12"
            // inserts group 1 followed by a literal "2".
            while (i < with.length && with[i] in '0'..'9' && idx * 10 + (with[i] - '0') < m.groups.size) {
                idx = idx * 10 + (with[i] - '0'); i++
            }
            // A number beyond the last group inserts nothing, and so does a group that did not
            // take part in the match.
            if (idx < m.groups.size) out.append(m.groups[idx]?.value ?: "")
        }
        return out.toString()
    }
}
