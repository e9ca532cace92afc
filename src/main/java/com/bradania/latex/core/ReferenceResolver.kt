package com.bradania.latex.core

import com.bradania.family.PaperRef

/** Resolves a cited key, with its parsed entry if there is one, to the Bradania papers it refers to.
 * A key whose entry is a confident different paper never resolves to it. Each lookup keeps at most
 * one paper per edition. */
class ReferenceResolver(papers: List<BradaniaPaper>) {
    /**
     * Among papers with the same ref, the last one wins.
     */
    private val byRef: Map<PaperRef, BradaniaPaper> = papers.associateBy(BradaniaPaper::ref)
    private val byKey = HashMap<String, MutableList<BradaniaPaper>>()
    private val byDoi = HashMap<String, MutableList<BradaniaPaper>>()
    private val byTitle = HashMap<String, MutableList<BradaniaPaper>>()

    init {
        fun MutableList<BradaniaPaper>.addEdition(paper: BradaniaPaper) {
            // Within one list, the first paper seen for an edition wins.
            if (any { it.edition == paper.edition }) return
            add(paper)
        }

        papers.forEach { paper ->
            byKey.getOrPut(paper.citeKey) { mutableListOf() }.addEdition(paper)
            paper.doi?.let { byDoi.getOrPut(it) { mutableListOf() }.addEdition(paper) }
            PaperMatch.foldedTitle(paper.title).takeIf { PaperMatch.isDistinctive(it) }?.let { folded ->
                byTitle.getOrPut(folded) { mutableListOf() }.addEdition(paper)
            }
        }
    }

    /** The family refs a key and its parsed entry resolve to; empty when unresolved. */
    fun refs(key: String, entry: BibEntry?): List<PaperRef> {
        // A stored ref wins outright, even for a paper absent here. papers() then drops it.
        entry?.let(ReferenceKeys::ref)?.let { return listOf(it) }

        // Key lookup is case-sensitive here, unlike in ReferenceKeys.Index.
        val bySameKey = (byKey[key] ?: emptyList())
            .filter { !(entry != null && PaperMatch.of(entry, it) == PaperMatch.DIFFERENT) }
        if (bySameKey.isNotEmpty()) return bySameKey.map(BradaniaPaper::ref)

        entry?.doi?.let { doi -> byDoi[doi]?.let { return it.map(BradaniaPaper::ref) } }

        entry?.title?.let { PaperMatch.foldedTitle(it) }?.takeIf { PaperMatch.isDistinctive(it) }?.let { folded ->
            val matches = (byTitle[folded] ?: emptyList()).filter {
                !(entry.doi != null && it.doi != null && entry.doi != it.doi)
            }
            if (matches.isNotEmpty()) return matches.map(BradaniaPaper::ref)
        }

        return emptyList()
    }

    /** Resolved papers in the same order as [refs]; refs without a known paper are dropped. */
    fun papers(key: String, entry: BibEntry?): List<BradaniaPaper> = refs(key, entry).mapNotNull { byRef[it] }
}
