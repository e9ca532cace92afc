package com.bradania.latex.core

/**
 * The citation completer over the project's own `.bib` entries.
 *
 * Every word of the query must appear in an entry's key, authors (or editors),
 * title or year. The weight is 0 for keys already cited in the project and 2
 * for the rest, plus 1 unless the key starts with the query.
 */
class ProjectBibliography(
    private val entries: List<BibEntry>,
    private val cited: Set<String> = emptySet(),
) : CitationSource {

    override val id: String = "bib"

    override fun citations(matching: String, limit: Int): List<Citation> {
        val needle = Completion.fold(matching)
        // A blank query leaves no tokens, and all() on an empty list is true, so every entry
        // matches.
        val tokens = needle.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return Completion.ranked(entries, limit = limit) { entry ->
            val authors = (entry.fields["author"] ?: entry.fields["editor"])?.let(TeXSource::plain)
            val haystack = Completion.fold(
                listOfNotNull(entry.key, authors, entry.title, entry.year)
                    .joinToString(" ")
            )
            if (!tokens.all { it in haystack }) return@ranked null
            val tier = if (entry.key in cited) 0 else 2
            // The prefix test uses the whole folded query, spaces included, so a multi-word query
            // earns it only if the key itself contains those words in order.
            val prefix = if (Completion.fold(entry.key).startsWith(needle)) 0 else 1
            tier + prefix
        }.map { entry ->
            Citation(key = entry.key, authors = entry.authors, year = entry.year, title = entry.title)
        }
    }

    override fun picked(citation: Citation) {
        super.picked(citation)
    }
}
