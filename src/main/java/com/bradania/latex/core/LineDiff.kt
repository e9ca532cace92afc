package com.bradania.latex.core

/**
 * Line-level diff. The shared prefix and suffix are trimmed, and the
 * middle is walked with Myers' O(N*D) algorithm up to a budget of edits.
 */
object LineDiff {

    /**
     * Ranges are half-open and 0-based: old lines [oldStart, oldEnd) give way to new lines
     * [newStart, newEnd).
     */
    data class Change(val oldStart: Int, val oldEnd: Int, val newStart: Int, val newEnd: Int)

    /** Edit distance past which the middle of a diff is reported as a single change. */
    const val DEFAULT_BUDGET = 1000

    /**
     * The changed regions between two sequences of line numbers.
     *
     * The shared prefix and suffix are trimmed before the walk runs.
     * When the middle needs more than [budget] edits, no common lines
     * are found in it and it comes back as one change.
     */
    internal fun changes(a: List<Int>, b: List<Int>, budget: Int): List<Change> {
        var prefix = 0
        while (prefix < a.size && prefix < b.size && a[prefix] == b[prefix]) prefix++
        var oldEnd = a.size
        var newEnd = b.size
        // The suffix trim stops at the prefix, so a line is never counted in both trims.
        while (oldEnd > prefix && newEnd > prefix && a[oldEnd - 1] == b[newEnd - 1]) {
            oldEnd--
            newEnd--
        }
        val out = ArrayList<Change>()
        val middle = common(a.subList(prefix, oldEnd), b.subList(prefix, newEnd), budget)
        // The walk returns indices into the sublists, so they are shifted back by the prefix.
        val common = middle.map { it.first + prefix to it.second + prefix }
        var oldAt = prefix
        var newAt = prefix
        // Every gap before a common line, or before the end of the trimmed
        // middle, is one change.
        for ((keptOld, keptNew) in common + (oldEnd to newEnd)) {
            // Adjacent common lines leave an empty gap and add nothing. The final pair (oldEnd,
            // newEnd) closes the last gap.
            if (keptOld > oldAt || keptNew > newAt) out.add(Change(oldAt, keptOld, newAt, keptNew))
            oldAt = keptOld + 1
            newAt = keptNew + 1
        }
        return out
    }

    /**
     * The index pairs of the common lines of [a] and [b], found by a
     * forward Myers walk; empty when either side is empty or the edit
     * distance exceeds [budget].
     */
    private fun common(a: List<Int>, b: List<Int>, budget: Int): List<Pair<Int, Int>> {
        val n = a.size
        val m = b.size
        if (n == 0 || m == 0) return emptyList()
        // The edit distance is never above n + m, so the walk never needs more rounds than that.
        val max = minOf(n + m, budget)
        val offset = max + 1
        // The offset maps diagonals -max-1..max+1 to indexes 0..2max+2, since the k - 1 and k + 1
        // reads reach one past each edge.
        val frontier = IntArray(max * 2 + 3)
        val trace = ArrayList<IntArray>()
        for (d in 0..max) {
            for (k in -d..d step 2) {
                // The walk takes k + 1 (an insertion, same x) on the lower edge or when that
                // diagonal got further. Otherwise it takes k - 1 (a deletion, x + 1). At d = 0 it
                // reads the zero at k = 1, so it starts at x = 0.
                var x = if (k == -d || (k != d && frontier[offset + k - 1] < frontier[offset + k + 1])) {
                    frontier[offset + k + 1]
                } else {
                    frontier[offset + k - 1] + 1
                }
                var y = x - k
                while (x < n && y < m && a[x] == b[y]) {
                    x++
                    y++
                }
                frontier[offset + k] = x
                // It returns before row d is stored, so the trace holds rows 0..d-1.
                if (x >= n && y >= m) return walkBack(trace, d, n, m)
            }
            // Row d of the trace keeps the x reached on diagonals -d, -d + 2, ..., d.
            trace.add(IntArray(d + 1) { frontier[offset - d + it * 2] })
        }
        // Over budget no lines are common, so the whole middle becomes one change.
        return emptyList()
    }

    /** Follows the [trace] back from (n, m) and collects the diagonal steps as common index pairs. */
    private fun walkBack(trace: List<IntArray>, last: Int, n: Int, m: Int): List<Pair<Int, Int>> {
        // Row d - 1 holds diagonals -(d-1), -(d-1)+2, and so on. For d = 3 and k = 0 the index is
        // (0 + 2) / 2 = 1.
        fun at(row: IntArray, d: Int, k: Int): Int = row[(k + d - 1) / 2]

        val out = ArrayList<Pair<Int, Int>>()
        var d = last
        var x = n
        var y = m
        while (d > 0) {
            val row = trace[d - 1]
            var k = x - y
            // This is the same choice as the forward walk, reversed, to find the diagonal this
            // round came from.
            if (k != -d && (k == d || at(row, d, k - 1) >= at(row, d, k + 1))) k-- else k++
            val fromX = at(row, d, k)
            val fromY = fromX - k
            while (x > fromX && y > fromY) {
                x--
                y--
                out.add(x to y)
            }
            d--
            x = fromX
            y = fromY
        }
        // This is the snake of round 0, from (0, 0).
        while (x > 0 && y > 0) {
            x--
            y--
            out.add(x to y)
        }
        // Pairs are collected from the end, so reversing them puts them in ascending order.
        return out.asReversed()
    }

    /**
     * An empty text has no lines. A trailing newline yields a final empty line.
     */
    fun split(text: String): List<String> = if (text.isEmpty()) emptyList() else text.split('\n')

    /**
     * The classified lines of the diff, context included, numbered from 1
     * on the side or sides they belong to.
     */
    fun lines(old: String, new: String, budget: Int = DEFAULT_BUDGET): List<Line> {
        val oldLines = split(old)
        val newLines = split(new)
        val table = LineTable()
        // Both sides use one table so that equal lines get equal numbers.
        val changes = changes(table.add(oldLines), table.add(newLines), budget)
        val lines = ArrayList<Line>(oldLines.size + newLines.size)
        var oldAt = 0
        var newAt = 0
        fun same(upTo: Int) {
            // For example, with oldAt = 0 and newAt = 4 this adds oldLines[0] numbered old 1 and
            // new 5.
            while (oldAt < upTo) lines.add(Line(Line.Kind.SAME, oldLines[oldAt++], oldAt, ++newAt))
        }
        for (change in changes) {
            same(change.oldStart)
            for (k in change.oldStart until change.oldEnd) lines.add(Line(Line.Kind.REMOVED, oldLines[k], k + 1, null))
            for (k in change.newStart until change.newEnd) lines.add(Line(Line.Kind.ADDED, newLines[k], null, k + 1))
            oldAt = change.oldEnd
            newAt = change.newEnd
        }
        same(oldLines.size)
        return lines
    }

    /**
     * The changes with up to [context] lines of context around each,
     * two hunks fusing when their ranges would touch.
     */
    fun hunks(old: String, new: String, context: Int = 3, budget: Int = DEFAULT_BUDGET): List<Hunk> {
        val lines = lines(old, new, budget)
        val hunks = ArrayList<Hunk>()
        var start: Int? = null
        var end = 0
        lines.forEachIndexed { index, line ->
            if (line.kind == Line.Kind.SAME) return@forEachIndexed
            // With context 3, changes at indexes 2 and 9 give end 6 and from 6, so they fuse into
            // one hunk.
            val from = maxOf(0, index - context)
            when {
                start == null -> start = from
                from <= end -> {}
                else -> { hunks.add(Hunk(lines.subList(start!!, end))); start = from }
            }
            end = minOf(lines.size, index + context + 1)
        }
        start?.let { hunks.add(Hunk(lines.subList(it, end))) }
        return hunks
    }

    data class Hunk(val lines: List<Line>)

    data class Line(val kind: Kind, val text: String, val old: Int?, val new: Int?) {
        enum class Kind { SAME, REMOVED, ADDED }
    }
}
