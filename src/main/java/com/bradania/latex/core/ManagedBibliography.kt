package com.bradania.latex.core

import com.bradania.family.PaperRef

/** The managed `references.bib`: the file is a rendering of the linked papers,
 *  not user-authored source. This object decides ownership (byte-identical to
 *  our last write - never by guesswork about content) and renders the file text. */
object ManagedBibliography {
    enum class DiskState {
        /** Missing or blank: we create the file. */
        ABSENT,
        /** Present with bytes identical to our last write. */
        OURS,
        /** Present and differing: user-owned. */
        EDITED_BY_HAND
    }

    /** `data`: the file's bytes; `writtenSHA256`: the hash of our last write (null when none). */
    fun state(data: ByteArray?, writtenSHA256: String?): DiskState {
        // Only ASCII space, newline, CR and tab count as blank, so a file holding nothing else is
        // ABSENT and may be overwritten.
        if (data == null || data.all { it == ' '.code.toByte() || it == '\n'.code.toByte() || it == '\r'.code.toByte() || it == '\t'.code.toByte() })
            return DiskState.ABSENT
        // A null writtenSHA256 never equals a hash, so any non-blank file without a recorded write
        // is EDITED_BY_HAND.
        return if (ProjectSnapshot.sha256(data) == writtenSHA256) DiskState.OURS else DiskState.EDITED_BY_HAND
    }

    /**
     * Hashes the UTF-8 bytes, matching what state() computes over the file written from this text.
     */
    fun sha256(text: String): String = ProjectSnapshot.sha256(text.toByteArray(Charsets.UTF_8))

    data class Rendered(
        /** The file to write. */
        val text: String,
        /** Our entry keys in file order. */
        val keys: List<String>
    )

    /** Render the whole file: the header as BibTeX comments, then one entry
     *  per kept occurrence or member paper, ordered by cite key.
     *
     *  - `current`: the file as found on disk (null when absent). Kept
     *    occurrences without a catalogue record stay as written.
     *  - `others`: the user's entries outside this file; their keys are taken.
     *  - `members`: the store's records.
     *  - `catalogue`: every fetched record, for rendering entries of papers
     *    that are merely cited.
     *  - `cited`: the note's cited keys.
     *
     *  Refs pinned by `others` are never rendered here. An occurrence whose key
     *  is taken by a different paper is re-rendered under a suffixed key. */
    fun render(
        current: String?,
        others: List<BibEntry>,
        members: List<BradaniaPaper>,
        catalogue: (PaperRef) -> BradaniaPaper?,
        cited: Set<String>,
        header: List<String>
    ): Rendered {
        val text = current ?: ""
        val declared = HashMap<String, BibEntry>()
        // Keys compare case-insensitively; for duplicate keys the first entry in `others` wins.
        for (entry in others) declared.putIfAbsent(entry.key.lowercase(), entry)
        val index = ReferenceKeys.Index(others)
        val entries = mutableListOf<Pair<String, String>>()
        val keys = HashSet(declared.keys)
        val rendered = HashSet<PaperRef>()
        val divergent = mutableListOf<BradaniaPaper>()
        val filed = members.mapTo(HashSet()) { it.ref }
        val seen = HashSet<PaperRef>()
        for ((occurrence, span) in BibTeX.spans(text)) {
            val ref = ReferenceKeys.ref(occurrence) ?: continue
            // Only a ref's first occurrence counts; later duplicates are dropped.
            if (!seen.add(ref)) continue
            val isMember = ref in filed
            // Non-member occurrences that are no longer cited are marked rendered, so they leave
            // the file and are not re-rendered below.
            if (!isMember && occurrence.key !in cited) {
                rendered += ref; continue
            }
            val record = catalogue(ref)
            if (index.pins.containsKey(ref)) { rendered += ref; continue }
            val lower = occurrence.key.lowercase()
            if (lower in keys) {
                val prior = declared[lower]
                // A member whose key is taken is not marked rendered here, so the loop below gives
                // it a free key.
                if (prior != null && record != null && PaperMatch.of(prior, record) == PaperMatch.SAME) {
                    rendered += ref
                } else if (record != null && !isMember) {
                    // The key belongs to another paper: render the cited record under a free key below.
                    divergent += record
                }
            } else {
                rendered += ref
                keys += lower
                // Without a catalogue record, the occurrence's original text is kept verbatim,
                // only trimmed.
                entries += occurrence.key to (record?.let { ReferenceKeys.entry(it, occurrence.key) }
                    ?: text.substring(span).trimBlank())
            }
        }
        val pending = members.filter { it.ref !in rendered } + divergent
        // Sorting by ref string keeps suffix assignment the same across runs.
        for (paper in pending.sortedWith { a, b -> swiftOrder(a.ref.toString(), b.ref.toString()) }) {
            if (!rendered.add(paper.ref) || index.present(paper) != null) continue
            var key = paper.citeKey
            var suffix = 0
            // Stops when a declaration in `others` of the same paper already owns the key (nothing
            // written) or when a free key is found.
            while (true) {
                val prior = declared[key.lowercase()]
                if (prior != null) {
                    if (PaperMatch.of(prior, paper) == PaperMatch.SAME) break
                } else if (key.lowercase() !in keys) {
                    keys += key.lowercase()
                    entries += key to ReferenceKeys.entry(paper, key)
                    break
                }
                suffix++
                key = paper.citeKey + ReferenceKeys.suffix(suffix)
            }
        }
        entries.sortWith { first, second ->
            val a = first.first.lowercase()
            val b = second.first.lowercase()
            // Case-insensitive order, with ties broken case-sensitively, so "Ab" and "ab" always
            // land in the same order.
            if (a != b) swiftOrder(a, b) else swiftOrder(first.first, second.first)
        }
        val file = StringBuilder(header.joinToString("\n") { "% $it" })
        if (file.isNotEmpty()) file.append("\n\n")
        entries.joinTo(file, "\n\n") { it.second }
        // With no header and no entries the file text is empty.
        if (entries.isNotEmpty()) file.append('\n')
        return Rendered(file.toString(), entries.map { it.first })
    }
}
