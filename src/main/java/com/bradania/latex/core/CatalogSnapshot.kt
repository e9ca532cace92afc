package com.bradania.latex.core

import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import com.bradania.family.Paper
import com.bradania.family.PaperRef
import java.net.URI
import java.time.Instant

/**
 * In-memory index over the loaded catalogues.
 *
 * Rows from every edition live in one search space, deduplicated by reference, with
 * lookups by reference, edition and collection.
 */
class CatalogSnapshot(catalogues: List<Catalogue>) {
    /** Most recently updated catalogues first; ties by edition, descending. */
    val catalogues = catalogues.sortedWith(
        compareByDescending<Catalogue> { it.updatedAt }.thenByDescending { it.edition },
    )

    /** The searchable rows: a paper can sit in several editions; the copy from the newest one wins. */
    val papers: List<BradaniaPaper> = run {
        // Newest wins the dedupe; recently opened papers lead the ranking, ties keep catalogue order.
        val all = this.catalogues.flatMap { catalogue ->
            catalogue.papers.mapNotNull { paper -> catalogue.ref(paper)?.let { BradaniaPaper(it, paper) } }
        }
        // distinctBy keeps the first copy of each ref, so the newest-first catalogue order is what
        // makes the newest copy win.
        val unique = all.distinctBy { it.ref }
        unique.withIndex().sortedWith(
            compareByDescending<IndexedValue<BradaniaPaper>> {
                // Never-opened papers sort as Instant.MIN, after every opened one.
                it.value.paper.lastOpened ?: Instant.MIN
            }.thenBy { it.index },
        ).map { it.value }
    }

    private val byRef: Map<PaperRef, BradaniaPaper> = papers.associateBy { it.ref }

    /** Resolves references across the papers of every edition at once. */
    val resolver: ReferenceResolver = ReferenceResolver(papers)

    val isEmpty get() = catalogues.isEmpty()

    fun paper(ref: PaperRef): BradaniaPaper? = byRef[ref]

    fun catalogue(edition: String): Catalogue? = catalogues.firstOrNull { it.edition == edition }

    fun collection(link: CollectionLinks.Link): Catalogue.Collection? =
        catalogue(link.edition)?.collections?.firstOrNull { it.library == link.library && it.id == link.collection }

    /**
     * Resolves a collection link to its papers. Null means the collection is gone;
     * with subcollections the walk covers the whole subtree.
     */
    fun members(link: CollectionLinks.Link): List<BradaniaPaper>? {
        val edition = catalogue(link.edition) ?: return null
        val collections = edition.collections ?: return null
        // Checked first so a missing root collection gives null rather than an empty list.
        collections.firstOrNull { it.library == link.library && it.id == link.collection } ?: return null
        // Collection ids are matched only within the link's library.
        val scoped = collections.filter { it.library == link.library }
        val ids = buildList {
            val pending = ArrayDeque(listOf(link.collection))
            val seen = mutableSetOf<String>()
            while (pending.isNotEmpty()) {
                val id = pending.removeFirst()
                // The seen set stops parent cycles and repeated ids from looping or walking a
                // subtree twice.
                if (!seen.add(id)) continue
                scoped.filter { it.id == id }.forEach { addAll(it.papers) }
                if (link.subcollections) scoped.filter { it.parent == id }.forEach { pending.add(it.id) }
            }
        }
        // Refs PaperRef.of rejects or that no loaded row holds are dropped; distinct removes
        // papers filed in several collections.
        return ids.mapNotNull { PaperRef.of(link.edition, link.library, it) }.distinct().mapNotNull { byRef[it] }
    }

    /**
     * Ranked query: matching papers in [linked] come first, then the other matches,
     * each in the order of [papers], at most [limit] in all.
     */
    fun search(query: String, limit: Int, linked: Set<PaperRef> = emptySet()): List<BradaniaPaper> {
        val tokens = BradaniaSearch.words(query)
        val matches = papers.filter { it.matches(tokens) }

        // Each side is cut to limit before joining; a negative limit makes take throw.
        val linked_hits = matches.filter { it.ref in linked }.take(limit)
        val recents = matches.filter { it.ref !in linked }.take(limit)
        return (linked_hits + recents).take(limit)
    }

    /**
     * Finds the row a copy of a paper belongs to by its library and id, trying [edition],
     * or the edition named by a `bradania-` link scheme, first. Null when no edition holds
     * it and none was hinted.
     */
    fun find(copy: Paper, edition: String? = null): BradaniaPaper? {
        // An unparsable link is ignored; a scheme like "bradania-beta" hints edition "beta".
        val hint = edition
            ?: copy.link?.let { runCatching { URI(it).scheme }.getOrNull()?.takeIf { s -> s.startsWith("bradania-") }?.removePrefix("bradania-") }
        // The hinted edition is tried first, then every edition, newest first.
        for (candidate in listOfNotNull(hint) + catalogues.map { it.edition }) {
            val ref = PaperRef.of(candidate, copy.libraryId, copy.id) ?: continue
            byRef[ref]?.let { return it }
        }
        // A hinted edition that isn't loaded still gets a row for the copy.
        hint?.let { hinted -> PaperRef.of(hinted, copy.libraryId, copy.id)?.let { return BradaniaPaper(it, copy) } }
        return null
    }

    companion object {
        /**
         * One shared empty snapshot; isEmpty is true for it.
         */
        val EMPTY = CatalogSnapshot(emptyList())
    }
}
