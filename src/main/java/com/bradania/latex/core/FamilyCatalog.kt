package com.bradania.latex.core

import com.bradania.family.Catalogue
import com.bradania.family.InboxItem

/**
 * Keeps a family's catalogues up to date.
 *
 * Holds the decoded catalogues and rereads a file only when its [CatalogueFile.stamp]
 * changed, and decodes it again only when its contents changed.
 */
class FamilyCatalog(private val files: FamilyFiles?) {

    /**
     * Keyed by edition, so a file listed twice under one edition leaves whichever was processed
     * last.
     */
    private val cache = HashMap<String, Cached>()
    /**
     * Returned as the same instance while nothing changes, and replaced only when the shelf
     * changes.
     */
    private var snapshot = CatalogSnapshot.EMPTY

    /** The current shelf, rebuilt only when a catalogue was added, changed or removed. */
    @Synchronized
    fun refresh(): CatalogSnapshot {
        // A null files or a listing that throws reads as empty, which drops every cached edition
        // and clears the shelf.
        val current = runCatching { files?.catalogues() }.getOrNull().orEmpty()

        // Only editions that are still listed stay in the cache.
        var changed = cache.keys != current.map { it.edition }.toSet()
        cache.keys.retainAll(current.map { it.edition }.toSet())

        for (file in current) {
            val seen = cache[file.edition]

            // A provider that states a stamp is followed on that alone — rereading a file
            // it already delivered is exactly the work the stamp exists to avoid.
            if (seen?.stamp != null && file.stamp == seen.stamp) continue

            // When either side lacks a stamp, every refresh rereads the file.
            val text = runCatching { file.read() }.getOrNull()
            if (text == null) {
                // Deleted between listing and reading is that entry gone, like any other.
                if (cache.remove(file.edition) != null) changed = true
                continue
            }

            // The same bytes are the same catalogue — no need to decode it again.
            if (seen?.hash == text.hashCode()) {
                // The new stamp is stored so the next refresh can skip on the stamp alone. The
                // shelf itself is unchanged.
                cache[file.edition] = Cached(file.stamp, seen.hash, seen.catalogue)
                continue
            }

            val catalogue = runCatching { Catalogue.decode(text) }.getOrNull()
            if (catalogue == null) {
                // One unreadable file is left out rather than failing the family whose
                // other editions are fine — but an entry we have no longer stands either,
                // which is a change in the shelf a reader would see.
                if (cache.remove(file.edition) != null) changed = true
                continue
            }
            cache[file.edition] = Cached(file.stamp, text.hashCode(), catalogue)
            changed = true
        }

        // The order follows HashMap iteration, not the listing order.
        if (changed) snapshot = CatalogSnapshot(cache.values.map { it.catalogue })
        return snapshot
    }

    /**
     * Every inbox entry that decodes as an item, oldest first. Entries that cannot be read
     * or decoded are skipped.
     */
    fun inbox(): List<Pair<InboxEntry, InboxItem>> =
        runCatching { files?.inbox() }.getOrNull().orEmpty()
            .mapNotNull { entry ->
                runCatching { entry to InboxItem.decode(entry.text) }.getOrNull()
            }
            .sortedBy { (_, item) -> item.createdAt }

    /** Removes the entry from the inbox; failures are ignored. */
    fun consume(entry: InboxEntry) {
        // A failed removal is not reported to the caller.
        runCatching { files?.consume(entry) }
    }

    private class Cached(
        val stamp: String?,
        val hash: Int,
        val catalogue: Catalogue,
    )
}
