package com.bradania.latex.core

/**
 * Three-way merge on lines, by the `diff3` method: what changed on only one
 * side is taken, and where both sides changed the same region differently they
 * are set side by side as a conflict.
 *
 * The result is a sequence of chunks rather than a finished text, so that
 * conflicts can be resolved by hand; [Result.resolved] replays the sequence
 * with the given answers.
 */
object TextMerge {

    /** Above this there is no merge, only the two copies.  */
    const val MAX_BYTES = 4 * 1024 * 1024

    /** How many differences a single side of the merge is allowed by [LineDiff]. */
    const val MAX_DIFFERENCES = 2_000

    /**
     * The bytes as text, or null when they are not a mergeable text: over
     * [MAX_BYTES], containing a NUL byte, or not decodable as UTF-8.
     */
    fun text(data: ByteArray): String? {
        // The size is checked first, so oversized data is never scanned.
        if (data.size > MAX_BYTES) return null
        // A NUL byte marks the data as binary rather than text.
        if (data.any { it == 0.toByte() }) return null
        return utf8OrNull(data)
    }

    /** Merge three texts on lines. */
    fun merge(base: String, ours: String, theirs: String): Result {
        // One table shared by all three texts, so that equal lines get the same
        // index everywhere.
        val lines = LineTable()
        val baseLines = lines.add(base)
        val ourLines = lines.add(ours)
        val theirLines = lines.add(theirs)

        // Every difference of each side against base, as one list ordered by where
        // it starts. Where both sides changed the same part of base, their
        // differences intersect.
        val changes = (LineDiff.changes(baseLines, ourLines, MAX_DIFFERENCES).map { Sided(0, it) } +
            LineDiff.changes(baseLines, theirLines, MAX_DIFFERENCES).map { Sided(1, it) })
            .sortedWith(compareBy({ it.change.oldStart }, { it.side }))

        val chunks = mutableListOf<Chunk>()
        var basePos = 0
        var index = 0
        while (index < changes.size) {
            val start = changes[index].change.oldStart
            var end = changes[index].change.oldEnd

            // Everything reachable from this difference, on either side.
            var next = index + 1
            // "<=" also pulls in a change starting exactly at the current end. If ours rewrites
            // base [2,4) and theirs inserts at 4, both land in one region.
            while (next < changes.size && changes[next].change.oldStart <= end) {
                end = maxOf(end, changes[next].change.oldEnd)
                next++
            }
            val region = changes.subList(index, next)

            // Base lines between the previous region and this one were touched by neither side, so
            // they are kept unchanged.
            mergeClean(lines, chunks, baseLines.subList(basePos, start))

            val onOurs = side(0, region, start, end, ourLines)
            val onTheirs = side(1, region, start, end, theirLines)
            // The region always holds at least one change, so both sides cannot be null.
            when {
                onOurs != null && onTheirs == null -> mergeClean(lines, chunks, onOurs)
                onOurs == null && onTheirs != null -> mergeClean(lines, chunks, onTheirs)

                // Both sides wrote the same thing: not a conflict.
                onOurs != null && onTheirs != null && onOurs == onTheirs ->
                    mergeClean(lines, chunks, onOurs)

                // Both sides changed this region differently. This is a conflict
                // even when the base region is empty, as when both inserted lines
                // at the same place.
                onOurs != null && onTheirs != null ->
                    chunks += Chunk.Conflict(
                        base = lines.text(baseLines.subList(start, end)),
                        ours = lines.text(onOurs),
                        theirs = lines.text(onTheirs),
                    )
            }
            // The base lines up to the region's end are already covered by the chunks just added.
            basePos = end
            index = next
        }
        mergeClean(lines, chunks, baseLines.subList(basePos, baseLines.size))
        return Result(chunks)
    }

    /** Append the given lines as clean text. Nothing is added for no lines. */
    private fun mergeClean(lines: LineTable, chunks: MutableList<Chunk>, keep: List<Int>) {
        if (keep.isEmpty()) return
        val text = lines.text(keep)
        when (val last = chunks.lastOrNull()) {
            // Extended in place rather than piled up, so adjacent clean text
            // stays one chunk.
            is Chunk.Clean -> chunks[chunks.size - 1] = Chunk.Clean(last.text + text)
            else -> chunks += Chunk.Clean(text)
        }
    }

    /**
     * This side's lines for the base region [start, end): from this side's first
     * change in the region to its last, widened by the base lines between the
     * region's bounds and those changes.
     *
     * Null when the side did not touch the region.
     */
    private fun side(
        side: Int,
        region: List<Sided>,
        start: Int,
        end: Int,
        lines: List<Int>,
    ): List<Int>? {
        val changes = region.filter { it.side == side }.map { it.change }
        val first = changes.firstOrNull() ?: return null
        val last = changes.last()
        // The lines between the region's bounds and this side's changes are unchanged base lines,
        // so the offsets carry over. For region [3,8) and a single change of base [5,6) into new
        // [5,7), this gives lines [5-2, 7+2) = [3,9).
        return lines.subList(
            first.newStart - (first.oldStart - start),
            last.newEnd + (end - last.oldEnd),
        )
    }

    /**
     * Side 0 is ours and side 1 is theirs.
     */
    private class Sided(val side: Int, val change: LineDiff.Change)

    /** One stretch of the merge: kept as is, or a conflict to resolve. */
    sealed interface Chunk {
        data class Clean(val text: String) : Chunk
        data class Conflict(val base: String, val ours: String, val theirs: String) : Chunk
    }

    data class Result(val chunks: List<Chunk>) {

        val conflicts: Int get() = chunks.count { it is Chunk.Conflict }

        /** The merged text — null if there is a conflict. */
        val text: String?
            get() = if (conflicts == 0) resolved(emptyList()) else null

        /**
         * The text with each conflict filled in by the person's own answer, in
         * order: [answers]\[0] replaces the first conflict, and so on. A conflict
         * without an answer, or with an empty one, is removed entirely.
         */
        fun resolved(answers: List<String>): String {
            // Counts only conflicts, so answers line up with conflicts, not with chunks.
            var k = 0
            return buildString {
                for (chunk in chunks) when (chunk) {
                    is Chunk.Clean -> append(chunk.text)
                    is Chunk.Conflict -> {
                        // Conflicts that have no matching answer become empty, and extra answers
                        // are ignored.
                        val answer = if (k in answers.indices) answers[k] else ""
                        k++
                        append(answer)
                    }
                }
            }
        }

    }
}
