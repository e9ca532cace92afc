package com.bradania.latex.core

import com.bradania.family.CollectionLinks
import java.time.Instant

/**
 * Which collections this app links into the family's collection view, and when that record
 * needs writing.
 */
object FamilyLinks {

    /**
     * Collapses links with the same edition, library and collection into one: the first that
     * includes subcollections, otherwise the last. The result is sorted by edition, library,
     * then collection, so an identical set always gives an identical list.
     */
    fun normalized(links: List<CollectionLinks.Link>): List<CollectionLinks.Link> =
        links
            .groupBy { Triple(it.edition, it.library, it.collection) }
            .mapNotNull { (_, dup) ->
                dup.firstOrNull { it.subcollections } ?: dup.lastOrNull()
            }
            .sortedWith { l, r ->
                swiftOrder(l.edition, r.edition)
                    .takeIf { it != 0 }
                    ?: swiftOrder(l.library, r.library)
                    .takeIf { it != 0 }
                    ?: swiftOrder(l.collection, r.collection)
            }

    /**
     * The record to write at [now], or null to leave the slot as it is: when [existing] already
     * holds the same normalized links, or when there is no record, no links and no file.
     */
    fun toWrite(
        existing: CollectionLinks?,
        fileThere: Boolean,
        links: List<CollectionLinks.Link>,
        now: Instant,
    ): CollectionLinks? {
        // Normalizing first means duplicates or a different input order alone never force a
        // rewrite.
        val candidate = normalized(links)
        if (existing != null && existing.collections == candidate) return null
        // With a file present but no parsed record, an empty list is still written so the file
        // holds a valid record.
        if (existing == null && candidate.isEmpty() && !fileThere) return null
        // The timestamp changes only when the links changed, so identical input leaves the file
        // untouched.
        return CollectionLinks(now, candidate)
    }
}
