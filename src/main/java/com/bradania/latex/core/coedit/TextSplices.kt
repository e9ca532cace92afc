package com.bradania.latex.core.coedit

import com.bradania.latex.core.LineDiff
import com.bradania.latex.core.LineTable

/**
 * Text splices: the spans that turn one text into another ([diff]), applying them ([apply]),
 * and moving an offset across them ([moved]), counted in either [Unit].
 */
object TextSplices {
    /**
     * The spans turning [old] into [new]. Lines are diffed first, by content, and each changed
     * region is then narrowed by its common prefix and suffix.
     */
    fun diff(
        old: String,
        new: String,
        unit: Unit = Unit.SCALARS,
    ): List<TextSplice> {
        // Each line's text is mapped to one int through the shared line table.
        val oldU = units(old, unit)
        val newU = units(new, unit)
        // Line ranges are counted in the chosen unit, so the line indices from the diff become
        // unit offsets in that same unit.
        val oldLines = lines(oldU)
        val newLines = lines(newU)
        val lineTable = LineTable()
        val oldIds = lineTable.add(old)
        val newIds = lineTable.add(new)
        val lineChanges = LineDiff.changes(oldIds, newIds, 2000)
        val spans = ArrayList<TextSplice>()
        for (change in lineChanges) {
            // A line index equal to the line count, as for a change reaching the end of the text,
            // maps to the text's length.
            val aStart = offset(oldLines, change.oldStart, oldU.size)
            val aEnd = offset(oldLines, change.oldEnd, oldU.size)
            val bStart = offset(newLines, change.newStart, newU.size)
            val bEnd = offset(newLines, change.newEnd, newU.size)
            splice(oldU, aStart, aEnd, newU, bStart, bEnd, unit)?.let { spans += it }
        }
        return spans
    }

    /** Where line [line] starts, or [total] when it lies past the last line. */
    private fun offset(
        lines: List<IntRange>,
        line: Int,
        total: Int,
    ): Int = if (line < lines.size) lines[line].first else total

    /** [splices] applied to [text]. */
    fun apply(
        splices: List<TextSplice>,
        text: String,
        unit: Unit = Unit.SCALARS,
    ): String {
        val u = units(text, unit).toMutableList()
        // Reverse order: an edit at the back can never move what lies in front of it.
        for (edit in splices.asReversed()) {
            // Spans must be sorted by start, must not overlap, must count in the original text's
            // units, and must use the same unit as here.
            u.subList(edit.start, edit.start + edit.delete).clear()
            u.addAll(edit.start, units(edit.insert, unit).asList())
        }
        return string(u.toIntArray(), unit)
    }

    /** [offset] as it stands after [splices] are applied. */
    fun moved(
        offset: Int,
        splices: List<TextSplice>,
        unit: Unit = Unit.UTF16,
    ): Int {
        // Example, offset 10: a span at 2 deleting 3 and inserting "ab" gives 9, an insertion at
        // 10 gives 10, and a span at 8 deleting 4 and inserting "xyz" gives 11.
        var shift = 0
        for (edit in splices) {
            val inserted = units(edit.insert, unit).size
            // Starts count in the original text, and shift carries earlier spans' length change,
            // so spans must come in ascending order. Unlike diff and apply, the default unit here
            // is UTF16.
            if (edit.start + edit.delete <= offset && (edit.delete != 0 || edit.start != offset)) {
                // Wholly before the offset; a pure insertion exactly at the offset leaves it in place.
                shift += inserted - edit.delete
            } else if (edit.start < offset) {
                // A span covering the offset moves it to the end of its insertion.
                return edit.start + inserted + shift
            }
        }
        // Spans starting at or after the offset never move it.
        return offset + shift
    }

    /** The text's units; lone surrogates are kept. */
    internal fun units(s: String, unit: Unit): IntArray =
        when (unit) {
            // A lone surrogate becomes its own code point, which string turns back into the same
            // char.
            Unit.SCALARS -> s.codePoints().toArray()
            Unit.UTF16 -> IntArray(s.length) { s[it].code }
        }

    internal fun string(u: IntArray, unit: Unit): String =
        when (unit) {
            Unit.SCALARS -> String(u, 0, u.size)
            Unit.UTF16 -> String(CharArray(u.size) { u[it].toChar() })
        }

    /** The lines of [u], each including its newline (the last line may lack one). */
    internal fun lines(u: IntArray): List<IntRange> {
        val out = ArrayList<IntRange>()
        var start = 0
        for (i in u.indices) {
            if (u[i] == '\n'.code) {
                out += start..i
                start = i + 1
            }
        }
        // Empty text gives no lines, and a trailing newline adds no empty last line.
        if (start < u.size) out += start until u.size
        return out
    }

    /**
     * The span deleting `[aStart, aEnd)` and inserting `[bStart, bEnd)`, narrowed by the common
     * prefix and suffix without splitting a surrogate pair; null when nothing changed.
     */
    internal fun splice(
        a: IntArray,
        aStart: Int,
        aEnd: Int,
        b: IntArray,
        bStart: Int,
        bEnd: Int,
        unit: Unit,
    ): TextSplice? {
        val aLen = aEnd - aStart
        val bLen = bEnd - bStart
        var pre = 0
        while (pre < aLen && pre < bLen && a[aStart + pre] == b[bStart + pre]) pre++
        var post = 0
        // The suffix is capped so it never overlaps the prefix in either array.
        while (post < aLen - pre &&
            post < bLen - pre &&
            a[aEnd - 1 - post] == b[bEnd - 1 - post]
        ) {
            post++
        }
        // Example: "x" and a pair against "x" and a pair with the same high surrogate: pre reaches
        // 2 and drops back to 1, so the whole pair is replaced. Checking a is enough, since the
        // units in the prefix and suffix match in both arrays.
        if (unit == Unit.UTF16) {
            // A prefix ending on a high surrogate gives that unit back to the span.
            if (pre > 0 && a[aStart + pre - 1].toChar().isHighSurrogate()) pre--
            // A suffix starting on a low surrogate gives that unit back to the span.
            if (post > 0 && a[aEnd - post].toChar().isLowSurrogate()) post--
        }
        val delete = (aEnd - post) - (aStart + pre)
        val insert = (bEnd - post) - (bStart + pre)
        if (delete == 0 && insert == 0) return null
        return TextSplice(
            aStart + pre,
            delete,
            string(b.copyOfRange(bStart + pre, bEnd - post), unit),
        )
    }

    /** What positions and lengths count: Unicode scalars or UTF-16 code units. */
    enum class Unit { SCALARS, UTF16 }
}
