package com.bradania.latex.core

import com.bradania.family.Paper
import com.bradania.family.PaperRef

/**
 * Citation checks on a LaTeX document: the keys it cites, the entries its
 * bibliography holds, the notices on cited papers, and the fields where an
 * entry and Bradania's record for the same paper disagree. Also appends BibTeX
 * entries to a bibliography's text.
 */
object Citations {

    /** A bibliography entry whose fields disagree with Bradania's record: the entry's file, and the fields. */
    data class Mismatch(val file: String, val fields: List<Field>) {
        data class Field(val name: Name, val bib: String, val bradania: String) {
            enum class Name(val id: String) { DOI("doi"), YEAR("year") }
        }

        internal companion object {
            /** The fields where the user's bibliography and Bradania's record for
             *  the same paper disagree. An entry that doesn't point at the same
             *  paper yields no rows. */
            fun fields(entry: BibEntry, paper: BradaniaPaper): List<Field> {
                // An entry that resolves to some other paper is not compared, so it can't report
                // fields of an unrelated record.
                if (ReferenceKeys.ref(entry) != paper.ref) return emptyList()
                return buildList {
                    val dBib = entry.doi; val dRecto = paper.doi
                    // A field missing on either side is not a disagreement.
                    if (dBib != null && dRecto != null && dBib != dRecto)
                        add(Field(Field.Name.DOI, dBib, dRecto))
                    val yBib = year(entry); val yRecto = paper.paper.year
                    if (yBib != null && yRecto != null && yBib != yRecto)
                        add(Field(Field.Name.YEAR, yBib.toString(), yRecto.toString()))
                }
            }

            /** Year integer from `year` or the first four characters of `date`. Fail soft. */
            internal fun year(entry: BibEntry): Int? {
                // A `date` is read only when `year` yields nothing. A `date` of 2019-05-01 gives
                // 2019.
                val raw = entry.fields["year"]?.let { TeXSource.plain(it) }?.trimBlank()
                    ?: entry.fields["date"]?.let { it.trimBlank()?.take(4) }
                // Exactly four ASCII digits, so "c. 2019" or "19" gives null rather than failing.
                return raw?.takeIf { it.length == 4 && it.all { c -> c in '0'..'9' } }?.toInt()
            }
        }
    }

    /** One thing worth telling the writer about. */
    data class Finding(
        val kind: Kind, val key: String,
        /** The checked paper's title, or null when Bradania can't name it. */
        val title: String?,
        /** The notice's URL for notice findings; null otherwise. */
        val url: String?,
        /** The paper's reference, or null. */
        val ref: PaperRef? = null,
        /** MISMATCH only: the entry's file, and what about it disagrees. */
        val mismatch: Mismatch? = null,
    ) {
        /** Declaration order is display order: [check] sorts findings by it. */
        enum class Kind {
            /**
             * The notice kinds come first, so [check] lists them before missing or mismatched
             * entries.
             */
            RETRACTED, CONCERN, CORRECTED,
            NOT_IN_BIB,
            MISMATCH;
            /** The notice kind behind this kind; null for the rest. */
            val notice: Paper.Notice.Kind? get() = when (this) {
                RETRACTED -> Paper.Notice.Kind.RETRACTION
                CONCERN -> Paper.Notice.Kind.CONCERN
                CORRECTED -> Paper.Notice.Kind.CORRECTION
                NOT_IN_BIB -> null
                MISMATCH -> null
            }

            companion object {
                /**
                 * The when is exhaustive, so a new notice kind must be mapped here before this
                 * compiles.
                 */
                fun of(notice: Paper.Notice.Kind): Kind = when (notice) {
                    Paper.Notice.Kind.RETRACTION -> RETRACTED
                    Paper.Notice.Kind.CONCERN -> CONCERN
                    Paper.Notice.Kind.CORRECTION -> CORRECTED
                }
            }
        }
    }

    /** The argument of `\bibliography` or `\addbibresource`: a comma-separated list of files. */
    private val BIBLIOGRAPHY =
        Regex("""\\(?:bibliography|addbibresource)\{([^}]+)\}""")

    /** A notice on a cited paper, with the key that cites it. */
    data class Noticed(val key: String, val paper: BradaniaPaper, val notice: Paper.Notice)

    /** The cited keys in user text, in first-seen order. */
    fun keys(source: String): List<String> = keys(TeXTokens(source))

    /** [keys], from tokens already tokenised. */
    fun keys(source: TeXTokens): List<String> {
        val seen = LinkedHashSet<String>()
        var i = 0
        while (i < source.tokens.size) {
            // Matched by substring after lowercasing, so \Cite, \parencite, \textcite and \nocite
            // all count.
            val name = source.commandName(i)?.lowercase()
            if (name != null && "cite" in name) {
                val severalGroups = name.endsWith("cites")   // \cites-style commands take several key groups
                var j = source.skipStar(i + 1)
                while (true) {
                    // Up to two optional arguments ([prenote][postnote]) before the keys
                    for (n in 0 until 2) j = source.optional(j)?.let { it.close + 1 } ?: break
                    val arg = source.group(j) ?: break
                    // Drop line-level `%` comments before split(',') sees them.
                    val text = source.text.substring(arg.contentStart, arg.contentEnd)
                        .split('\n').joinToString(" ", transform = ::stripComment)
                    for (raw in text.split(',')) {
                        val key = raw.trimBlank()
                        // `*` names no key.
                        if (key.isNotEmpty() && key != "*") seen.add(key)
                    }
                    j = arg.close + 1
                    if (!severalGroups) break
                }
                // Jumps past the last argument read, so a key group is never scanned again as a
                // new command.
                i = maxOf(j, i + 1)     // an argumentless \cite stops at itself
            } else i++
        }
        return seen.toList()
    }

    /** The keys already present in a BibTeX file. */
    fun keysInBib(bib: String): Set<String> =
        BibTeX.parse(bib).mapTo(mutableSetOf()) { it.key }

    /** Drop a line's comment tail: `%` opens one unless backslashed. */
    private fun stripComment(line: String): String {
        // Tracks whether the previous character is an unconsumed backslash. `50\%` keeps its `%`,
        // but `a\\% x` is cut at the `%` because the second backslash is itself escaped.
        var escaped = false
        for (idx in line.indices) {
            val ch = line[idx]
            if (ch == '%' && !escaped) return line.substring(0, idx)
            escaped = ch == '\\' && !escaped
        }
        return line
    }

    /** Append [entries] not already in [bib], blank line separated. Returns the
     *  new text and the keys that were added. */
    fun appending(
        entries: List<Pair<String, String>>, bib: String,
    ): Pair<String, List<String>> {
        val have = keysInBib(bib)
        val out = StringBuilder(bib)
        val added = mutableListOf<String>()
        for ((key, text) in entries) {
            // Keys repeated in [entries] are appended once, and the first text wins.
            if (key in have || key in added) continue
            // Leave exactly one blank line between the file's last entry and the new one.
            if (out.isNotEmpty()) out.append(
                if (out.endsWith("\n\n")) "" else if (out.endsWith("\n")) "\n" else "\n\n",
            )
            // Each entry ends with exactly one newline, which keeps the blank-line rule above true
            // for the next append.
            out.append(text.trimBlank()).append('\n')
            added.add(key)
        }
        return out.toString() to added
    }

    /** Where to append: the first bibliography the document names, else the
     *  first `.bib` in the source tree, else a new `references.bib`. */
    fun bibTarget(mainText: String?, files: List<String>): String {
        val match = mainText?.let { BIBLIOGRAPHY.find(it) }
        if (match != null) {
            // `\bibliography{refs,extra}` gives refs.bib, and `{refs.bib}` is kept as is.
            val target = (match.groupValues[1].split(',').firstOrNull { it.isNotEmpty() } ?: "references").trim()
            return if (target.endsWith(".bib")) target else "$target.bib"
        }
        // This follows the order of [files], not any sorted order.
        return files.firstOrNull { it.endsWith(".bib") }
            ?: "references.bib"
    }

    /** First entry per key, in list order. */
    fun firstEntries(entries: List<BibEntry>): Map<String, BibEntry> =
        HashMap<String, BibEntry>().also { m -> entries.forEach { m.putIfAbsent(it.key, it) } }

    /** The notices on each cited key's first resolved paper, in citation order. */
    fun notices(
        cited: List<String>,
        entries: Map<String, BibEntry>,
        resolver: ReferenceResolver,
    ): List<Noticed> {
        // Keys that resolve to no paper, or to a paper with no notices, add nothing.
        return cited.mapNotNull { key ->
            val paper = resolver.papers(key, entries[key]).firstOrNull()
                ?: return@mapNotNull null
            paper.paper.notices.map { Noticed(key, paper, it) }
        }.flatten()
    }

    /** Every finding for a document's citations, sorted by [Finding.Kind].
     *  [bibFiles]: the bibliography files' names and contents (file order). */
    fun check(
        texSources: List<String>, bibFiles: List<Pair<String, String>>,
        resolver: ReferenceResolver,
    ): List<Finding> {
        // Keys are de-duplicated across sources, keeping first-seen order over the whole list.
        val cited = texSources.flatMapTo(LinkedHashSet()) { keys(it) }.toList()
        val entries = bibFiles.flatMap { (name, text) -> BibTeX.parse(text, name) }
            .let(::firstEntries)
        return notices(cited, entries, resolver).map {
            Finding(Finding.Kind.of(it.notice.kind), it.key, it.paper.title, it.notice.url, it.paper.ref)
        } + cited.mapNotNull { key ->
            val paper = resolver.papers(key, entries[key]).firstOrNull()
            val entry = entries[key]
            when {
                // With no bibliography at all, a cite that resolves to a paper is not reported as missing.
                entry == null -> (if (bibFiles.isEmpty() && paper != null) null
                    else Finding(Finding.Kind.NOT_IN_BIB, key, paper?.title, null, paper?.ref))
                paper != null -> Mismatch.fields(entry, paper)
                    .takeIf { it.isNotEmpty() }
                    ?.let { Finding(Finding.Kind.MISMATCH, key, paper.title, null, paper.ref, Mismatch(entry.file.orEmpty(), it)) }
                else -> null
            }
        }.sortedBy { it.kind.ordinal }
    }
}
