package com.bradania.latex.core

import java.text.Normalizer
import kotlin.math.max

/** Completion context detection, suggestion ranking and snippets. */
object Completion {
    private const val LIMIT = 40

    enum class Kind { COMMAND, ENVIRONMENT, END, LABEL, CITATION, FILE }

    data class Suggestion(
        val label: String,
        val detail: String?,
        val note: String?,
        val kind: Kind,
        val start: Int,
        val end: Int,
        val snippet: Snippet,
        val source: String,
        val labelKind: OutlineItem.Kind? = null,
        val citation: Citation? = null,
        /** The source that produced the citation. */
        val citationSource: CitationSource? = null,
    ) {
        /** New text and cursor position after applying. */
        fun apply(text: String): Pair<String, Int> = snippet.applied(text, start, end)
    }

    data class Context(
        val kind: Kind,
        val prefix: String,
        val start: Int,
        val end: Int,
        val files: Files? = null,
        /** True when an existing \begin{name} is being edited: the closing brace is replaced too. */
        val renaming: Boolean = false,
    )

    enum class Files { TEX, GRAPHICS, BIB, BIB_RESOURCE }

    /**
     * Completion context at [cursor]; null inside comments and outside command names and
     * supported brace arguments. [Context.start] to [Context.end] is the range a suggestion
     * replaces.
     */
    fun context(text: String, cursor: Int): Context? {
        // A cursor outside the text has no context; the text end itself is a valid position.
        if (cursor !in 0..text.length) return null
        val lineStart = TeXSource.lineStart(text, cursor)
        val lineEnd = TeXSource.lineEnd(text, cursor)
        // An unescaped % earlier on the line means the cursor is inside a comment. "\\%" has an
        // even run of backslashes, so it still starts a comment.
        for (i in lineStart until cursor) {
            if (text[i] == '%' && !escaped(lineStart, text, i)) return null
        }
        var i = cursor
        while (i > lineStart && TeXTokens.isLetter(text[i - 1])) i--
        if (i > lineStart && text[i - 1] == '\\' && !escaped(lineStart, text, i - 1)) {
            // A lone backslash with no letters after it yet gives no command context.
            if (i == cursor) return null
            var end = cursor
            // The range extends over letters after the cursor, so the whole command name is
            // replaced. The range starts at the backslash (i - 1).
            while (end < lineEnd && TeXTokens.isLetter(text[end])) end++
            return Context(Kind.COMMAND, text.substring(i, cursor), i - 1, end)
        }
        var brace = cursor - 1
        while (brace >= lineStart && text[brace] != '{') {
            // Only a plain argument is completed. Crossing a closing brace, another command or
            // math shift means the cursor is not in a supported argument.
            if (text[brace] == '}' || text[brace] == '\\' || text[brace] == '$') return null
            brace--
        }
        if (brace < lineStart || escaped(lineStart, text, brace)) return null
        val command = commandBefore(text, brace, lineStart) ?: return null
        var start = brace + 1
        val prefix = text.substring(start, cursor)
        val multi = command in refCommands || command in citeCommands ||
            command == "bibliography" || command == "includeonly"
        // Multi-key commands complete only the key after the last comma inside this brace. In
        // "\cite{a,b|", start moves past the comma, so only b is replaced.
        if (multi) text.lastIndexOf(',', cursor - 1).takeIf { it > brace }?.let { start = it + 1 }
        while (start < cursor && text[start] == ' ') start++
        var end = cursor
        // The range runs forward to the next delimiter. For multi-key commands a space also ends
        // it.
        while (end < lineEnd && text[end] !in "},{\\" && !(multi && text[end] == ' ')) end++
        val fullArgument = text.substring(start, cursor)
        return when (command) {
            "begin" -> {
                // When the closing brace already follows, it joins the range. If a name precedes
                // it (end > start), the edit counts as a rename.
                val afterBrace = end < lineEnd && text[end] == '}'
                Context(
                    Kind.ENVIRONMENT, prefix, start, if (afterBrace) end + 1 else end,
                    renaming = afterBrace && end > start,
                )
            }
            "end" -> Context(Kind.END, prefix, start, end)
            in refCommands -> Context(Kind.LABEL, fullArgument, start, end)
            in citeCommands -> Context(Kind.CITATION, fullArgument, start, end)
            in texInputs -> Context(Kind.FILE, fullArgument, start, end, Files.TEX)
            "includegraphics" -> Context(Kind.FILE, fullArgument, start, end, Files.GRAPHICS)
            "bibliography" -> Context(Kind.FILE, fullArgument, start, end, Files.BIB)
            "addbibresource" -> Context(Kind.FILE, fullArgument, start, end, Files.BIB_RESOURCE)
            else -> null
        }
    }

    private fun escaped(base: Int, text: String, index: Int): Boolean {
        var count = 0
        var i = index - 1
        // An odd run of backslashes escapes the character; an even run is only line breaks.
        while (i >= base && text[i] == '\\') { count++; i-- }
        return count % 2 == 1
    }

    private fun commandBefore(text: String, brace: Int, base: Int): String? {
        var i = brace - 1
        while (i >= base && text[i] == ' ') i--
        while (i >= base && text[i] == ']') {
            var depth = 0
            while (i >= base) {
                if (text[i] == ']') depth++
                else if (text[i] == '[' && --depth == 0) break
                i--
            }
            i--
            while (i >= base && text[i] == ' ') i--
        }
        // A starred form resolves to the unstarred name.
        if (i >= base && text[i] == '*') i--
        val end = i + 1
        while (i >= base && TeXTokens.isLetter(text[i])) i--
        if (i < base || text[i] != '\\') return null
        return text.substring(i + 1, end).takeIf { it.isNotEmpty() }
    }

    /** Candidates for [context], ranked and capped, each with its insertion snippet. */
    fun suggestions(
        context: Context,
        text: String,
        index: ProjectIndex,
        citations: List<CitationSource> = listOf(ProjectBibliography(index.bibliography)),
        currentFile: String? = null,
    ): List<Suggestion> {
        // If a closing brace or comma already follows the range, the key is inserted alone.
        // Otherwise "}" is appended.
        val delimiterFollows = context.end < text.length &&
            (text[context.end] == '}' || text[context.end] == ',')
        fun keySnippet(key: String) = if (delimiterFollows) Snippet(key) else Snippet("$key}")
        fun item(
            label: String, detail: String?, note: String?, snippet: Snippet,
            source: String, kind: OutlineItem.Kind? = null,
        ) = Suggestion(label, detail, note, context.kind, context.start, context.end, snippet, source, kind)
        return when (context.kind) {
            Kind.COMMAND -> {
                // Catalogue entries sharing a label with a project macro are dropped.
                val project = index.commands.map { command ->
                    val required = "{}".repeat(max(0, command.arguments - if (command.optionalDefault) 1 else 0))
                    item(
                        "\\${command.name}", required.ifEmpty { null }, command.file,
                        LaTeXCatalog.Command(command.name, required).snippet, "project",
                    )
                }.distinctBy { it.label }
                val builtin = LaTeXCatalog.commands
                    .map { command ->
                        item(
                            "\\${command.name}", command.glyph ?: command.arguments.ifEmpty { null },
                            null, command.snippet, "catalog",
                        )
                    }
                    .filter { s -> project.none { it.label == s.label } }
                // The backslash is dropped because the typed prefix excludes it.
                best(builtin + project, context.prefix, fuzzy = true) { it.label.drop(1) }
            }
            Kind.ENVIRONMENT -> {
                val pad = Snippet.indentation(text, context.start)
                // Project entries come first, so distinctBy keeps them over catalog entries with
                // the same name.
                val candidates = index.environments.map { LaTeXCatalog.Environment(it) to "project" }
                    .plus(LaTeXCatalog.environments.map { it to "catalog" })
                    .distinctBy { it.first.name }
                    .map { (entry, source) ->
                        val snippet = if (context.renaming) Snippet("${entry.name}}") else entry.snippet.indented(pad)
                        item(entry.name, entry.header.replace("\u2038", "").ifEmpty { null }, null,
                            snippet, source)
                    }
                best(candidates, context.prefix, fuzzy = true) { it.label }
            }
            Kind.END -> {
                // Innermost first; distinct keeps each name's innermost occurrence.
                val open = openEnvironments(text, context.start).reversed().distinct()
                    .map { item(it, null, null, keySnippet(it), "project") }
                best(open, context.prefix) { it.label }
            }
            Kind.LABEL -> ranked(index.labels.distinctBy { it.name }, LIMIT) { label ->
                // The display context ranks below the name itself.
                rank(label.name, context.prefix) ?: label.context?.let { rank(it, context.prefix)?.plus(2) }
            }.map { label ->
                item(label.name, label.context, "${label.file}:${label.line}",
                    keySnippet(label.name), "project", label.kind)
            }
            Kind.CITATION -> {
                // A key offered by several sources is kept from the first source only.
                val seen = HashSet<String>()
                val inBibliography = index.citations.toSet()
                citations.flatMap { source ->
                    source.citations(context.prefix, LIMIT).filter { seen.add(it.key) }
                        .map { citation ->
                            item(
                                citation.key, listOfNotNull(citation.authors, citation.year).joinToString(" ").ifEmpty { null },
                                citation.title, keySnippet(citation.key), source.id,
                            ).copy(citation = citation, citationSource = source)
                        }
                }.sortedBy { if (it.label in inBibliography) 0 else 1 }.take(LIMIT)
            }
            Kind.FILE -> best(index.files.mapNotNull { path ->
                val ext = path.substringAfterLast('.', "").lowercase()
                val stem = when (context.files) {
                    // The current file is never offered.
                    Files.TEX -> if (ext == "tex" || ext == "ltx") path.takeIf { it != currentFile } else null
                    Files.GRAPHICS -> path.takeIf { ext in graphicsExtensions }
                    Files.BIB -> if (ext == "bib") path else null
                    Files.BIB_RESOURCE -> if (ext == "bib") path else null
                    null -> null
                } ?: return@mapNotNull null
                val key = when (context.files) {
                    // Only the ".tex" suffix (4 characters) is dropped; ".ltx" paths are inserted
                    // whole. \bibliography keys lose ".bib", while \addbibresource keeps the full
                    // name.
                    Files.TEX -> if (ext == "tex") stem.dropLast(4) else stem
                    Files.BIB -> stem.dropLast(4)
                    else -> stem
                }
                item(path, null, null, keySnippet(key), "project")
            }, context.prefix) { it.label }
        }
    }

    /** Environments still open before [offset], innermost last. */
    private fun openEnvironments(text: String, offset: Int): List<String> {
        val open = ArrayList<String>()
        for (mark in TeXSource.environmentMarks(TeXSource.masked(text))) {
            // Marks are read in order, and only marks before the offset count.
            if (mark.start >= offset) break
            if (mark.begin) {
                open.add(mark.name)
                continue
            }
            // An \end closes its latest matching \begin and every environment opened after it. An
            // \end with no match is ignored.
            open.lastIndexOf(mark.name).takeIf { it >= 0 }?.let { open.subList(it, open.size).clear() }
        }
        return open
    }

    private fun best(
        items: List<Suggestion>, prefix: String, fuzzy: Boolean = false,
        key: (Suggestion) -> String,
    ) = ranked(items, LIMIT) { rank(key(it), prefix, fuzzy) }

    /** Scores [items] with [score] (null drops the item), keeps the [limit] best, stable. */
    internal fun <T> ranked(items: List<T>, limit: Int, score: (T) -> Int?): List<T> =
        items.mapNotNull { item -> score(item)?.let { it to item } }
            .sortedBy { it.first }.take(limit).map { it.second }

    /** Lower-cased with combining marks removed. */
    fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(combiningMarks, "")

    /** 0 prefix, 1 folded prefix, 2 folded contains, 3 fuzzy in-order match; null no match. */
    fun rank(candidate: String, typed: String, fuzzy: Boolean = false): Int? {
        // An exact case-sensitive prefix, or nothing typed, ranks best.
        if (typed.isEmpty() || candidate.startsWith(typed)) return 0
        val c = fold(candidate)
        val t = fold(typed)
        if (c.startsWith(t)) return 1
        if (c.contains(t)) return 2
        // The fuzzy match needs the same first character, then each typed character in order. With
        // fuzzy on, "itz" matches "itemize" at 0, 1 and 5, so it ranks 3.
        if (fuzzy && c.firstOrNull() == t.firstOrNull()) {
            var at = 0
            for (character in t) {
                at = c.indexOf(character, at)
                if (at < 0) return null
                at++
            }
            return 3
        }
        return null
    }

    private val refCommands = setOf(
        "ref", "eqref", "autoref", "cref", "Cref", "pageref", "nameref",
        "vref", "Vref", "labelcref", "cpageref", "Autoref", "subref",
    )

    private val citeCommands = setOf(
        "cite", "citep", "citet", "citealp", "citealt", "citeauthor", "citeyear",
        "citeyearpar", "Citep", "Citet", "Citeauthor", "parencite", "Parencite",
        "textcite", "Textcite", "autocite", "Autocite", "footcite", "footcitetext",
        "smartcite", "supercite", "nocite", "fullcite", "citetitle", "citenum",
    )

    private val texInputs = setOf("input", "include", "subfile", "includeonly")
    private val graphicsExtensions = setOf("png", "jpg", "jpeg", "pdf", "eps", "svg")
    private val combiningMarks = Regex("\\p{Mn}+")
}
