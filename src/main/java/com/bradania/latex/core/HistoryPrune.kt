package com.bradania.latex.core

/** Retention: the [Limits] count the whole tree, not each document on its own. */
object HistoryPrune {
    /**
     * The versions to keep, per document.
     *
     * Two blobs with one hash are one copy on disk, so the count of bytes stored sums each hash
     * once. Versions are dropped oldest first until the stored bytes fit the limit.
     */
    fun kept(
        logs: Map<String, List<HistoryStore.Version>>,
        limits: HistoryStore.Limits,
        now: Long,
    ): Map<String, List<HistoryStore.Version>> {
        // The window is days times 86,400 seconds back from now, so 30 days reaches 2,592,000
        // back. Older versions are never kept.
        val cutoff = now - limits.days * 86_400L
        val candidates =
            logs.flatMap { (path, versions) -> versions.withIndex().filter { it.value.at >= cutoff }.map { Triple(path, it.index, it.value) } }
                .sortedWith(compareBy({ it.third.at }, { it.first }, { it.second }))

        // Counts how many candidates share each hash. A hash's bytes are freed only when its last
        // reference is dropped.
        val refs = HashMap<String, Int>()
        val stored = HashMap<String, Long>()
        for ((_, _, version) in candidates) {
            refs.merge(version.sha256, 1) { a, b -> a + b }
            stored[version.sha256] = version.stored
        }
        var bytes = stored.values.sum()
        var dropBelow = 0
        // Drops from the oldest end. Ties are broken by path, then index. If the limit can't be
        // met, every candidate is dropped.
        while (bytes > limits.bytes && dropBelow < candidates.size) {
            val hash = candidates[dropBelow].third.sha256
            refs[hash] = refs.getValue(hash) - 1
            if (refs.getValue(hash) == 0) bytes -= stored.getValue(hash)
            dropBelow += 1
        }
        // Each document's versions return to log order. A document with nothing kept has no entry.
        return candidates
            .drop(dropBelow)
            .groupBy({ it.first }, { it.second to it.third })
            .mapValues { (_, kept) -> kept.sortedBy { it.first }.map { it.second } }
    }
}
