package com.bradania.latex.core

/**
 * Single-pass project index with a per-file cache: a file is only re-parsed
 * when its text changed.
 */
class ProjectIndexer {
    /**
     * Keyed by path; the stored text must equal the new text exactly for the cached result to be
     * reused.
     */
    private val tex = HashMap<String, Pair<String, FileFacts>>()
    private val bib = HashMap<String, Pair<String, List<BibEntry>>>()

    /**
     * @param root path of the root .tex, if known (drives outline ordering —
     *   only files reachable via \include/\input are ordered by the main file)
     */
    fun index(files: List<String>, root: String?, read: (String) -> String?): ProjectIndex {
        val facts = LinkedHashMap<String, FileFacts>()
        val bibEntries = ArrayList<BibEntry>()
        for (path in files) {
            val ext = path.substringAfterLast('.', "").lowercase()
            // Extensions are compared lowercased, and a path with no dot never matches.
            if (ext != "tex" && ext != "bib" && ext != "sty" && ext != "cls" && ext != "ltx") continue
            val text = read(path) ?: continue
            if (ext == "bib") { // .bib files parse on their own rules
                val cached = bib[path]
                bibEntries += if (cached != null && cached.first == text) cached.second
                else BibTeX.parse(text, path).also { bib[path] = text to it }
                continue
            }
            val cached = tex[path]
            facts[path] = if (cached != null && cached.first == text) cached.second
            else FileFacts(path, text).also { tex[path] = text to it }
        }
        // Drop cache entries for removed files
        tex.keys.retainAll(facts.keys)
        // Bib entries survive for any listed path, even one unreadable this run; tex entries only
        // for files parsed now.
        bib.keys.retainAll(files.toSet())

        // A null or unreadable root yields an empty outline and order.
        val (outline, ordered) = outline(root, facts, files.toSet())
        // Append files never reached from root (unused but still indexed)
        val order = ordered + facts.keys.filter { it !in ordered }
        // Include order first, so distinctBy below keeps the earliest definition.
        val ff = order.mapNotNull { facts[it] }
        // De-dup — several chapters may \input the same macros file
        return ProjectIndex(
            files = files,
            labels = ff.flatMap { it.labels },
            bibliography = bibEntries.distinctBy { it.key },
            bibEntries = bibEntries,
            commands = ff.flatMap { it.commands }.distinctBy { it.name },
            environments = ff.flatMap { it.environments }.distinct(),
            outline = outline,
            citations = ff.flatMap { it.citations }.distinct(),
        )
    }

    private fun outline(
        root: String?, facts: Map<String, FileFacts>, files: Set<String>,
    ): Pair<List<OutlineItem>, List<String>> {
        val items = ArrayList<OutlineItem>()
        val visited = LinkedHashSet<String>()
        fun walk(path: String) {
            // Stops include cycles, and makes a file included twice contribute its items once.
            if (path !in facts || !visited.add(path)) return
            for (m in facts[path]?.marks.orEmpty()) when (m) {
                is FileFacts.Item -> items += m.item
                is FileFacts.Include -> resolve(m.target, files)?.let(::walk)
            }
        }
        if (root != null) walk(root)
        // Normalise depth: levels relative to the shallowest heading in use
        val base = items.filter { it.kind.heading }.minOfOrNull { it.kind.level } ?: 0
        // Items before any heading get depth 0.
        var lastLevel = -1
        val out = items.map {
            if (it.kind.heading) { lastLevel = it.kind.level - base; it.copy(depth = lastLevel) }
            else it.copy(depth = lastLevel + 1) // figures/tables sit under their section
        }
        return out to visited.toList()
    }

    companion object {
        /** Resolves an include target to a path in [files], trying the `.tex` suffix too. */
        fun resolve(target: String, files: Set<String>): String? {
            // "ch1" matches "ch1.tex"; an exact match wins.
            val candidates = listOf(target, "$target.tex")
            return candidates.firstOrNull { it in files }
        }
    }
}
