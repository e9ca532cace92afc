/*
 * Parses BibTeX text into BibEntry values. It scans from each @ to a type word and an opening
 * brace or parenthesis, then hands the rest to a Reader that walks one shared position through the
 * key and the field list. @string entries fill a macro map that later bare-word values look up, so
 * a macro expands only in entries after it. @comment and @preamble bodies are skipped by bracket
 * counting. Each kept entry carries its start line and character span. The author helpers split a
 * name list on top-level "and", pick family names and shorten the result.
 */
package com.bradania.latex.core

object BibTeX {
    fun parse(text: String, file: String? = null): List<BibEntry> = spans(text, file).map { it.first }

    /**
     * Parses `text` into entries together with each entry's character span in the file. Also keeps
     * `@string` macros (entries can use them: `journal = jrnl`), so those are expanded.
     */
    fun spans(text: String, file: String? = null): List<Pair<BibEntry, IntRange>> {
        val result = mutableListOf<Pair<BibEntry, IntRange>>()
        // Keys come from fields(), which lowercases names, and bare words are looked up
        // lowercased, so macro matching ignores case.
        val strings = mutableMapOf<String, String>()
        val lines = LineIndex(text)
        var i = text.indexOf('@')
        while (i >= 0) {
            val start = i
            var p = i + 1
            while (p < text.length && (text[p].isLetterOrDigit() || text[p] == '_')) p++
            val type = text.substring(i + 1, p).lowercase()
            p = skipBlank(text, p)
            val open = text.getOrNull(p)
            // An @ without a type word and a bracket after it is plain text, so scanning moves on
            // to the next @.
            if (type.isEmpty() || (open != '{' && open != '(')) {
                i = text.indexOf('@', i + 1); continue
            }
            val close = if (open == '{') '}' else ')'
            p++
            val reader = Reader(text, p, close, strings)
            val entry = when (type) {
                "string" -> {
                    reader.fields().forEach { (k, v) -> strings[k] = v }
                    null
                }
                "comment", "preamble" -> { reader.skipEntry(); null }
                else -> {
                    val key = reader.key()
                    val fields = reader.fields()
                    if (key.isEmpty()) null else BibEntry(key, type, fields, file, lines.line(start))
                }
            }
            // fields() steps one past the closing bracket, or past the end when the bracket is
            // missing, so the span end is clamped to the text.
            if (entry != null) result.add(entry to (start until minOf(reader.pos, text.length)))
            // Resuming at the reader's position skips any @ inside field values, and the i + 1
            // floor still guarantees progress.
            i = text.indexOf('@', maxOf(reader.pos, i + 1))
        }
        return result
    }

    private fun skipBlank(t: String, from: Int): Int {
        var i = from
        while (i < t.length && t[i].isWhitespace()) i++
        return i
    }

    /**
     * Every method advances the shared pos, so for a regular entry key() must run before fields().
     */
    private class Reader(val t: String, var pos: Int, val close: Char, val strings: Map<String, String>) {
        fun key(): String {
            val start = pos
            // A newline also ends the key, so a key with no comma after it is still read.
            while (pos < t.length && t[pos] != ',' && t[pos] != close && t[pos] != '\n') pos++
            val key = t.substring(start, pos).trim()
            if (pos < t.length && t[pos] == ',') pos++
            return key
        }

        fun fields(): Map<String, String> {
            val out = linkedMapOf<String, String>()
            while (true) {
                pos = skipBlank(t, pos)
                if (pos >= t.length || t[pos] == close) { pos++; return out }
                if (t[pos] == ',') { pos++; continue }
                // A stray @ here means the entry was never closed. pos stays on it so spans()
                // starts the next entry there.
                if (t[pos] == '@') return out
                val start = pos
                while (pos < t.length && (t[pos].isLetterOrDigit() || t[pos] in "_-:.+")) pos++
                val name = t.substring(start, pos).lowercase()
                pos = skipBlank(t, pos)
                // A word without = is discarded up to the next comma or closing bracket.
                if (name.isEmpty() || pos >= t.length || t[pos] != '=') { skipToNextField(); continue }
                pos++
                out[name] = value()
            }
        }

        private fun value(): String = buildString {
            while (true) {
                pos = skipBlank(t, pos)
                if (pos >= t.length) break
                when (t[pos]) {
                    '{' -> {
                        // Copies from after the opening brace to one character before groupEnd's
                        // result. A negative result counts as the end of the text.
                        var end = TeXSource.groupEnd(t, pos)
                        if (end < 0) end = t.length
                        append(t, pos + 1, maxOf(pos + 1, end - 1))
                        pos = end
                    }
                    '"' -> {
                        var p = pos + 1; var depth = 0
                        while (p < t.length) {
                            val c = t[p]
                            // Braces raise depth so a quote inside them does not end the value,
                            // and a backslash skips the next character. For "a {"} b" the value is
                            // a {"} b.
                            if (c == '"' && depth == 0) break
                            when (c) { '\\' -> p++; '{' -> depth++; '}' -> depth-- }
                            p++
                        }
                        append(t, pos + 1, minOf(p, t.length))
                        pos = p + 1
                    }
                    else -> {
                        val start = pos
                        while (pos < t.length && t[pos] != ',' && t[pos] != '#' && t[pos] != close && !t[pos].isWhitespace()) pos++
                        val name = t.substring(start, pos)
                        // A bare word is an earlier @string macro or is kept as written, which
                        // covers numbers such as year = 2020.
                        append(strings[name.lowercase()] ?: name)
                    }
                }
                pos = skipBlank(t, pos)
                // # joins pieces, so jrnl # { 2} appends the macro's text and then 2.
                if (pos < t.length && t[pos] == '#') pos++ else break
            }
        }.replace(Regex("\\s+"), " ").trim()

        private fun skipToNextField() {
            while (pos < t.length && t[pos] != ',' && t[pos] != close) pos++
        }

        fun skipEntry() {
            // Counts both bracket kinds whatever the opener was, stopping once the opener is
            // balanced.
            var depth = 1
            while (pos < t.length && depth > 0) {
                when (t[pos]) { '{', '(' -> depth++; '}', ')' -> depth-- }
                pos++
            }
        }
    }

    /** Short form of an author field: one family name, two joined by `&`, or the first followed by `et al.`. */
    fun shortAuthors(field: String): String? {
        val names = splitNames(field).map { familyName(it) }.filter { it.isNotEmpty() }
        if (names.isEmpty()) return null
        return when {
            // A trailing "others" always gives "et al.", even with only one real name before it.
            names.last() == "others" && names.size > 1 -> "${names.first()} et al."
            names.size == 1 -> names[0]
            names.size == 2 -> "${names[0]} & ${names[1]}"
            else -> "${names.first()} et al."
        }
    }

    private fun splitNames(field: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0; var start = 0; var i = 0
        while (i < field.length) {
            when {
                field[i] == '{' -> depth++
                field[i] == '}' -> depth--
                depth == 0 && field.regionMatches(i, " and ", 0, 5, ignoreCase = true) -> {
                    parts.add(field.substring(start, i)); start = i + 5; i += 5; continue
                }
            }
            i++
        }
        parts.add(field.substring(start))
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun familyName(name: String): String {
        if (name.contains(',')) return TeXSource.plain(name.substringBefore(','))
        val words = Regex("""\{[^{}]*}|\S+""").findAll(name).map { it.value }.toList()
        if (words.size <= 1) return TeXSource.plain(name)
        // The family name starts at the first lowercase middle word, so Ludwig van Beethoven gives
        // van Beethoven. Otherwise it is the last word.
        val lowerFrom = (1 until words.size - 1).firstOrNull { words[it].first().isLowerCase() }
        return TeXSource.plain(words.subList(lowerFrom ?: (words.size - 1), words.size).joinToString(" "))
    }
}
