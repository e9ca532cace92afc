package com.bradania.latex.core

import com.bradania.family.PaperRef

/** Decides which BibTeX key a Rectolyed paper is cited under, preferring the one already in the file.
 *
 * A paper stores its family reference in the `bradania` field, so an edited source key is still found.
 * A paper without it matches DOI first and title second, and a taken key gets a letter suffix.
 *
 * Pure: it builds only the entry it is given, and [update] replaces only that entry's span. */
object ReferenceKeys {
    /**
     * Field name under which an entry stores its family reference; both reading and writing use
     * it.
     */
    const val FIELD = "bradania"

    /** A paper's family reference. */
    fun ref(entry: BibEntry): PaperRef? = entry.fields[FIELD]?.let { PaperRef.parse(it.trimBlank()) }

    /** Existing entries pinned to a family reference, keyed by ref. */
    fun pins(entries: List<BibEntry>): Map<PaperRef, String> =
        buildMap { entries.forEach { entry -> ref(entry)?.let { putIfAbsent(it, entry.key) } } }

    /** The letter-suffix collision rule: a, b, …, z, aa, ab, … */
    fun suffix(n: Int): String {
        // Zero would give an empty suffix, so the bare key is handled by the caller instead.
        require(n > 0)
        var value = n
        // Bijective base 26, built least significant letter first and then reversed: 1 is "a", 26
        // is "z", 27 is "aa", 28 is "ab".
        return buildString { while (value > 0) { value -= 1; append('a' + value % 26); value /= 26 } }.reversed()
    }

    /** Decides which entry a paper is cited as. Build one per batch of papers resolved against the same entries. */
    class Index(entries: List<BibEntry>) {
        /**
         * When two entries carry the same ref, the first one's key wins.
         */
        val pins: Map<PaperRef, String> = ReferenceKeys.pins(entries)
        private val byKey = HashMap<String, BibEntry>()
        private val byDoi = HashMap<String, String>()
        private val byTitle = HashMap<String, String>()

        init {
            entries.forEach { entry ->
                byKey.putIfAbsent(entry.key.lowercase(), entry)
                // Pinned entries belong to their ref, so they are never offered to another paper
                // through DOI or title.
                if (ref(entry) != null) return@forEach
                entry.doi?.let { byDoi.putIfAbsent(it, entry.key) }
                entry.title?.let { PaperMatch.foldedTitle(it) }
                    ?.takeIf { PaperMatch.isDistinctive(it) }
                    ?.let { byTitle.putIfAbsent(it, entry.key) }
            }
        }

        /**
         * Tries citeKey, then citeKey plus "a", "b" and so on. It stops at the first free key, or
         * at an occupant judged the same paper. If "smith2020" holds a different paper, the result
         * is "smith2020a".
         */
        fun resolve(paper: BradaniaPaper): Resolution {
            present(paper)?.let { return Resolution(it, present = true) }
            var n = 0
            while (true) {
                val key = paper.citeKey + if (n == 0) "" else suffix(n)
                val occupant = byKey[key.lowercase()]
                if (occupant == null) return Resolution(key, present = false)
                // Returns the occupant's own spelling of the key, which may differ in case from
                // the probed one.
                if (PaperMatch.of(occupant, paper) == PaperMatch.SAME) return Resolution(occupant.key, present = true)
                n += 1
            }
        }

        /** The existing key this paper is already cited under, if any. */
        fun present(paper: BradaniaPaper): String? {
            // A pin is checked first, then the DOI, then a distinctive title.
            pins[paper.ref]?.let { return it }
            paper.doi?.let { byDoi[it]?.let { key -> return key } }
            val title = PaperMatch.foldedTitle(paper.title)
            val occupant = title.takeIf { PaperMatch.isDistinctive(it) }?.let { byTitle[it] } ?: return null
            // A DOI that the existing entry doesn't share is not the same paper, even with the title.
            val occupantDoi = byKey[occupant.lowercase()]?.doi
            // The match is rejected only when both sides have a DOI and the two differ.
            if (paper.doi != null && occupantDoi != null && paper.doi != occupantDoi) return null
            return occupant
        }
    }

    /**
     * present is true when the key already exists in the file and nothing new needs writing.
     */
    data class Resolution(val key: String, val present: Boolean)

    /** Resolves a single paper against a single file. Batches build one [Index] instead. */
    fun resolve(paper: BradaniaPaper, entries: List<BibEntry>): Resolution = Index(entries).resolve(paper)

    /** One entry to write for [paper] as [key]: the stored text re-keyed, or a fresh entry. */
    fun entry(paper: BradaniaPaper, key: String): String {
        val bibtex = paper.paper.bibtex.trimBlank()
        val existing = BibTeX.parse(bibtex).firstOrNull()
        /**
         * Keeps a stored bradania field and adds no second one.
         */
        val carriesRef = existing != null && ref(existing) != null
        val entryHead = head(bibtex)

        if (entryHead != null) {
            // The stored text is a real record. Re-key it and stamp the ref, keeping the fields intact.
            return buildString {
                // Text before the `@` is kept. "@article{old, title = …" written as "new" becomes
                // "@article{new," followed by the ref line and the original fields.
                append(bibtex, 0, entryHead.keyStart).append(key).append(bibtex, entryHead.keyEnd, entryHead.comma + 1)
                if (!carriesRef) append("\n  $FIELD = {${paper.ref}},")
                append(bibtex, entryHead.comma + 1, bibtex.length)
            }
        }

        // No real record. Write a skeleton carrying what we have, never an empty entry.
        fun field(name: String, value: Any) = "  $name = {$value},"
        return buildList {
            add("@misc{$key,")
            add(field(FIELD, paper.ref))
            add(field("title", LaTeXText.escape(paper.title)))
            if (paper.paper.authors.isNotEmpty()) add(field("author", paper.paper.authors.joinToString(" and ", transform = LaTeXText::escape)))
            paper.paper.year?.let { add(field("year", it)) }
        }.joinToString("\n") + "\n}"
    }

    /** Splices a fresh entry over the existing one for [paper], or null if the paper isn't in [bib]. */
    fun update(key: String, paper: BradaniaPaper, bib: String): String? {
        // The key must match exactly and carry this paper's ref, so an entry without a pin is
        // never overwritten.
        val span = BibTeX.spans(bib).find { (entry, _) -> entry.key == key && ref(entry) == paper.ref }?.second ?: return null
        return bib.replaceRange(span, entry(paper, key))
    }

    private class Head(val keyStart: Int, val keyEnd: Int, val comma: Int)

    /** The entry's key span and the comma ending the head, so the key can be swapped in place. */
    @Suppress("ReturnCount", "LoopWithTooManyJumpStatements")
    private fun head(text: String): Head? {
        // `@`, the kind, the open brace/paren, optional whitespace, then the key up to a comma.
        var i = text.indexOf('@').takeIf { it >= 0 } ?: return null
        // Skip the kind, then any whitespace, to reach the open delimiter.
        i += 1
        while (i < text.length && text[i] != '{' && text[i] != '(' && !text[i].isHeadSpace()) i += 1
        while (i < text.length && text[i].isHeadSpace()) i += 1
        if (i >= text.length || (text[i] != '{' && text[i] != '(')) return null
        val open = i
        // A kind must sit between `@` and the open delimiter.
        if (open <= text.indexOf('@') + 1) return null
        i += 1
        while (i < text.length && text[i].isHeadSpace()) i += 1
        val keyStart = i
        while (i < text.length && text[i] != ',' && !text[i].isHeadSpace() && text[i] != '}' && text[i] != ')') i += 1
        val keyEnd = i
        while (i < text.length && text[i].isHeadSpace()) i += 1
        // A key must be followed by a comma, else this is not a field list we can attach to.
        if (keyEnd <= keyStart || i >= text.length || text[i] != ',') return null
        return Head(keyStart, keyEnd, i)
    }

    /**
     * Only ASCII space, tab, LF and CR separate head tokens.
     */
    private fun Char.isHeadSpace() = this == ' ' || this == '\t' || this == '\n' || this == '\r'

}
