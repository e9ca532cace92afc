package com.bradania.latex.core

import com.bradania.family.PaperRef

/**
 * Bradania's catalog as a citation source, offering papers whose keys are not yet in the
 * student's references.
 */
class BradaniaCitations(
    private val snapshot: CatalogSnapshot,
    private val keys: ReferenceKeys.Index,
    private val linked: Set<PaperRef>,
    /** Called with the picked paper and the key it was listed under. */
    private val onPick: (BradaniaPaper, String) -> Unit,
) : CitationSource {
    override val id = "bradania"

    /** What the last list showed, key by key: the one way back from a picked key to its record. */
    private val shown = HashMap<String, BradaniaPaper>()

    override fun citations(matching: String, limit: Int): List<Citation> {
        // Only the latest list can be picked from. A key shown by an earlier list no longer maps
        // to a paper.
        shown.clear()
        return candidates(matching, limit).map { (paper, citation) ->
            shown.putIfAbsent(citation.key, paper)
            citation
        }
    }

    /** A pick of a key from the last list reaches [onPick] with its paper; other keys are ignored. */
    override fun picked(citation: Citation) {
        // A key not in the last list is dropped without calling onPick.
        shown[citation.key]?.let { onPick(it, citation.key) }
    }

    /** The search results paired with their citations, leaving out papers whose key is already present. */
    internal fun candidates(matching: String, limit: Int): List<Pair<BradaniaPaper, Citation>> =
        snapshot.search(matching, limit, linked).mapNotNull { paper ->
            val resolution = keys.resolve(paper)
            // A reference already in the student's keys is not suggested again.
            if (resolution.present) return@mapNotNull null
            // The paper's key comes from the resolution rather than from the paper, so the pick
            // reports that same key.
            paper to
                Citation(
                    key = resolution.key,
                    authors = paper.shortAuthors,
                    year = paper.paper.year?.toString(),
                    title = paper.title,
                    retracted = paper.retracted,
                )
        }
}
