package com.bradania.latex.core

/** One bibliography entry. */
data class BibEntry(
    val key: String,
    val type: String,
    val fields: Map<String, String>,
    /** Workspace-relative file that defines it, when known. */
    val file: String? = null,
    /** Line of the entry in its file. */
    val line: Int = 0,
) {
    /**
     * Editor is used only when there is no author field.
     */
    val authors: String?
        get() = (fields["author"] ?: fields["editor"])?.let { BibTeX.shortAuthors(it) }

    val year: String?
        get() {
            // A year with no plain text falls through to the first four-digit run in date, e.g.
            // "2019-05-01" gives "2019".
            fields["year"]?.let { TeXSource.plain(it)?.takeIf { v -> v.isNotBlank() }?.let { v -> return v } }
            fields["date"]?.let { date ->
                Regex("""\d{4}""").find(date)?.let { return it.value }
            }
            return null
        }

    val title: String? get() = fields["title"]?.let { TeXSource.plain(it) }
}
