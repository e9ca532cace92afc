package com.bradania.latex.core

import com.bradania.family.CitationMarks
import com.bradania.family.PaperRef
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Builds and scans a `CitationMarks` file: the paper refs cited in a document,
 * the rebuild of the marks once a project changed, and the scan of a whole
 * family that feeds that rebuild.
 */
object CitedMarks {

    /** Source files larger than this are skipped by [scan]. */
    private const val MAX_FILE = 8388608L

    /** One resolved paper plus the key it came from. */
    data class Cited(val ref: PaperRef, val key: String)

    /** One project's contribution to a marks rebuild. */
    class Project(
        val id: String,
        val name: String,
        val lastEdited: Instant,
        val papers: List<Cited>,
    )

    /** A scan of the whole family: what the sync merges into the marks file. */
    class Scanned(
        val cited: List<String>,
        val bib: List<BibEntry>,
        /** Newest member-file mtime: when this project's source last changed. */
        val lastEdited: Instant,
    )

    /**
     * Every cited key resolved to its paper refs, deduplicated: references span
     * files, and so do the keys. Each ref keeps one key, the first (in citation
     * order) that resolved to it.
     */
    fun papers(
        cited: List<String>,
        entries: List<BibEntry>,
        resolver: ReferenceResolver,
    ): List<Cited> {
        val entriesByKey = Citations.firstEntries(entries)
        val seen = HashSet<PaperRef>()
        return cited.flatMap { key ->
            resolver.refs(key, entriesByKey[key])
                .filter { seen.add(it) }   // first resolution seen wins
                .map { Cited(it, key) }
        }
    }

    /**
     * The marks file as [existing] should become once [project] changed marks.
     * Projects in [removing] (and [project] itself, which is re-added from its
     * current papers) are dropped; when [keeping] is given, only those projects
     * stay. Papers keep the earliest first-cited time they ever had.
     */
    fun updated(
        existing: CitationMarks?,
        project: Project?,
        removing: Set<String> = emptySet(),
        keeping: Set<String>? = null,
        now: Instant,
    ): CitationMarks {
        val at = now.truncatedTo(ChronoUnit.SECONDS)
        // The changed project is dropped together with the removed ones, so papers it no longer
        // cites lose it, and the rest are re-added below.
        val dropped = removing + listOfNotNull(project?.id)

        fun stays(id: String): Boolean = id !in dropped && (keeping == null || id in keeping)

        val projects = (existing?.projects ?: emptyList()).filter { stays(it.id) }.toMutableList()
        val marks = LinkedHashMap<PaperRef, CitationMarks.Mark>()
        for (mark in existing?.papers ?: emptyList()) {
            var kept = mark.copy(projects = mark.projects.filter { stays(it) })
            // A paper left with no citing project is dropped from the file.
            if (kept.projects.isEmpty()) continue
            val prior = marks[kept.ref]
            if (prior != null) {
                // Same paper listed twice: merge its projects, keep the earlier citation.
                kept = kept.copy(
                    projects = (prior.projects + kept.projects).distinct(),
                    firstCited = minOf(prior.firstCited, kept.firstCited),
                )
            }
            marks[kept.ref] = kept
        }

        // Earliest first-cited time per paper across the whole existing file.
        val firstCited = HashMap<PaperRef, Instant>()
        // Built from the unfiltered file, so a paper whose only project was just dropped and is
        // now re-added keeps its original first-cited time instead of being reset to now.
        for (mark in existing?.papers ?: emptyList()) {
            firstCited.merge(mark.ref, mark.firstCited, ::minOf)
        }

        // A project with no papers is not listed; projects citing nothing are also filtered out at
        // the end.
        if (project != null && project.papers.isNotEmpty()) {
            projects += CitationMarks.Project(
                project.id,
                project.name,
                project.lastEdited.truncatedTo(ChronoUnit.SECONDS),
            )
            for (cited in project.papers) {
                val mark = marks[cited.ref]
                marks[cited.ref] = when {
                    mark == null -> CitationMarks.Mark(
                        cited.ref,
                        cited.key,
                        listOf(project.id),
                        firstCited[cited.ref] ?: at,
                    )
                    // Adds the project only once; an existing mark keeps its original key.
                    project.id !in mark.projects -> mark.copy(projects = mark.projects + project.id)
                    else -> mark
                }
            }
        }

        // Projects and papers are sorted so that unchanged content compares equal in changed().
        val papers = marks.values
            .map { it.copy(projects = it.projects.sortedWith(::swiftOrder)) }
            .sortedWith { a, b -> swiftOrder(a.ref.toString(), b.ref.toString()) }
        val citing = papers.flatMapTo(HashSet()) { it.projects }
        return CitationMarks(
            at,
            projects.filter { it.id in citing }.sortedWith { a, b -> swiftOrder(a.id, b.id) },
            papers,
        )
    }

    /**
     * True when [next] says something the file doesn't yet: anything but
     * `updated_at`, which changes on every recompute.
     */
    fun changed(existing: CitationMarks?, next: CitationMarks): Boolean =
        if (existing == null) next.papers.isNotEmpty()
        else existing.copy(updatedAt = next.updatedAt) != next

    /**
     * Scan [dir] for cited keys and `.bib` entries. `null` when [dir] is not a
     * folder or its files can't be listed: "unknown", not "no citations".
     */
    fun scan(dir: File): Scanned? {
        if (!dir.isDirectory) return null
        val paths = runCatching { ProjectSnapshot.paths(dir, null) }.getOrNull() ?: return null
        // Keeps first-seen order across files, and papers() gives each ref the first key that
        // resolved to it, so this order matters.
        val cited = LinkedHashSet<String>()
        val bib = mutableListOf<BibEntry>()
        var newest = 0L
        for (path in paths) {
            val file = dir.resolve(path)
            // Every listed file counts toward the newest mtime, even those skipped below. With no
            // files, lastEdited is the epoch.
            newest = maxOf(newest, file.lastModified())
            val ext = path.substringAfterLast('.', "").lowercase()
            // && binds tighter than ||, so a file is skipped if it is not .tex/.bib/.ltx or if it
            // is larger than 8 MiB (8 × 1024 × 1024 bytes).
            if (ext != "tex" && ext != "bib" && ext != "ltx" || file.length() > MAX_FILE) continue
            // An unreadable file is skipped instead of failing the whole scan.
            val text = runCatching { decode(file.readBytes()) }.getOrNull() ?: continue
            if (ext == "bib") {
                bib += BibTeX.parse(text, path)
                continue
            }
            cited += Citations.keys(text)
        }
        return Scanned(
            cited = cited.toList(),
            bib = bib,
            lastEdited = Instant.ofEpochMilli(newest),
        )
    }

    /** UTF-8 when the bytes are valid UTF-8, Latin-1 otherwise. */
    private fun decode(bytes: ByteArray): String =
        utf8OrNull(bytes) ?: String(bytes, Charsets.ISO_8859_1)
}
