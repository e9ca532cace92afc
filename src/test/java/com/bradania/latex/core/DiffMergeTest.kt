package com.bradania.latex.core

import com.bradania.latex.core.LineDiff.Line
import com.bradania.latex.core.LineDiff.Line.Kind.ADDED
import com.bradania.latex.core.LineDiff.Line.Kind.REMOVED
import com.bradania.latex.core.LineDiff.Line.Kind.SAME
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks LineDiff's numbered line output and hunk grouping, TextMerge's three-way merge with its
 * conflict chunks, and which byte arrays TextMerge accepts as text.
 */
class DiffMergeTest {
    @Test
    fun lineDiffNumbersBothSidesAndFusesHunks() {
        // Each Line carries its old and new line numbers, null on the side where it is absent; b
        // at old 2 becomes x at new 2, and e is appended as new 5.
        assertEquals(
            listOf(
                Line(SAME, "a", 1, 1), Line(REMOVED, "b", 2, null), Line(ADDED, "x", null, 2),
                Line(SAME, "c", 3, 3), Line(SAME, "d", 4, 4), Line(ADDED, "e", null, 5),
            ),
            LineDiff.lines("a\nb\nc\nd", "a\nx\nc\nd\ne"),
        )
        // With no context the two changes, b to x and the added e, form separate hunks; one line
        // of context makes them touch across c and d, so they fuse into one.
        assertEquals(2, LineDiff.hunks("a\nb\nc\nd", "a\nx\nc\nd\ne", context = 0).size)
        assertEquals(1, LineDiff.hunks("a\nb\nc\nd", "a\nx\nc\nd\ne", context = 1).size)
        // Past the budget the middle is one change, with no common line found inside it.
        assertEquals(2, LineDiff.lines("x\nb\nc\ny", "x\nc\nb\ny").count { it.kind != SAME })
        // With budget 0 no common line is searched for in the middle, so b, c removed and c, b
        // added count as four changes; the default budget finds one line in common and leaves two.
        assertEquals(4, LineDiff.lines("x\nb\nc\ny", "x\nc\nb\ny", budget = 0).count { it.kind != SAME })
    }

    @Test
    fun mergeTakesEachSidesChangesAndMarksConflicts() {
        val base = "a\nb\nc\nd\n"
        // Each side changed a different line, so the merge takes both changes.
        assertEquals("A\nb\nc\nD\n", TextMerge.merge(base, "A\nb\nc\nd\n", "a\nb\nc\nD\n").text)
        // The same change on both sides is no conflict.
        assertEquals("a\nB\nc\nd\n", TextMerge.merge(base, "a\nB\nc\nd\n", "a\nB\nc\nd\n").text)

        // Both sides changed b differently: text is null while a conflict stands, and resolved
        // fills each conflict in order with the given text.
        val clash = TextMerge.merge(base, "a\nX\nc\nd\n", "a\nY\nc\nd\n")
        assertEquals(1, clash.conflicts)
        assertNull(clash.text)
        assertEquals(TextMerge.Chunk.Conflict("b\n", "X\n", "Y\n"), clash.chunks[1])
        assertEquals("a\nZ\nc\nd\n", clash.resolved(listOf("Z\n")))
        // Two different insertions at one place conflict over an empty base.
        val inserts = TextMerge.merge("a\n", "a\nb\n", "a\nc\n")
        assertEquals(listOf(TextMerge.Chunk.Clean("a\n"), TextMerge.Chunk.Conflict("", "b\n", "c\n")), inserts.chunks)
    }

    @Test
    fun onlyUtf8TextIsMerged() {
        // A zero byte, a malformed UTF-8 sequence and one byte over MAX_BYTES each make text
        // return null.
        assertEquals("é\n", TextMerge.text("é\n".toByteArray()))
        assertNull(TextMerge.text(byteArrayOf(0x61, 0, 0x62)))
        assertNull(TextMerge.text(byteArrayOf(0xC3.toByte(), 0x28)))
        assertNull(TextMerge.text(ByteArray(TextMerge.MAX_BYTES + 1) { 0x61 }))
    }
}
