package com.bradania.latex.core

import com.bradania.family.Paper
import com.bradania.family.PaperRef

/** A paper from a family catalogue, with the reference it is cited and found under. */
data class BradaniaPaper(val ref: PaperRef, val paper: Paper) {
    val edition: String get() = ref.edition
    val citeKey: String get() = paper.citeKey
    val title: String get() = paper.title

    /** Normalised as [BibEntry.doi] is, so the two compare directly; blank gives null. */
    val doi: String? get() = paper.doi?.let(PaperMatch::normalizedDoi)?.ifEmpty { null }

    val shortAuthors: String? get() = BibTeX.shortAuthors(paper.authors.joinToString(" and "))

    val retracted: Boolean get() = paper.notices.any { it.kind == Paper.Notice.Kind.RETRACTION }

    private val searchText: String by lazy {
        BradaniaSearch.fold(
            (listOf(paper.title, paper.citeKey) + paper.authors + listOfNotNull(paper.year?.toString(), paper.doi))
                .joinToString(" "),
        )
    }

    /** Whether every one of the folded [tokens] occurs in the title, authors, key, year or DOI. */
    fun matches(tokens: List<String>): Boolean = tokens.all { it in searchText }
}
