/*
 * Checks that the family records written by this package read back as equal values, that a summary
 * with snake_case keys is parsed, and that Owner rejects a version it doesn't know.
 */
package com.bradania.family

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FamilyFormatTest {
    private val at = Instant.parse("2026-03-01T10:20:30Z")

    @Test
    fun recordsReadBackWhatTheyWrote() {
        val marks = CitationMarks(
            at,
            listOf(CitationMarks.Project("p1", "Thesis", at)),
            listOf(CitationMarks.Mark(PaperRef("zotero", "personal", "A1"), "knuth84", listOf("p1"), at)),
        )
        // Equality after a round trip means every field, including nested lists, survived
        // encoding.
        assertEquals(marks, CitationMarks.decode(marks.encode()))
        val accepts = InboxAccepts.of(at, listOf(InboxItem.Kind.CITE))
        assertEquals(accepts, InboxAccepts.decode(accepts.encode()))
    }

    @Test
    fun snakeCaseRecordIsReadAndUnknownVersionRefused() {
        val summary = """{"schema_version":1,"manuscript":{"name":"paper.tex"},"run":{"id":"r1","tool_version":"2"},
            "verdicts":{"supported":3,"needs_review":1,"not_found":0,"unverifiable":2},
            "decisions":{"accepted":1,"rejected":0,"pending":2,"carried":0},"papers":[]}"""
        // The total adds the four verdict counts: 3 + 1 + 0 + 2 = 6.
        assertEquals(6, CheckTrailSummary.decode(summary).verdicts.total)
        val refused = assertThrows(UnknownVersionException::class.java) {
            Owner.decode("""{"version":2,"edition":"latex","updatedAt":"2026-03-01T10:20:30Z"}""")
        }
        assertEquals(2, refused.version)
        assertThrows(UnknownVersionException::class.java) {
            // A record with no version field at all is refused the same way as an unknown version.
            Owner.decode("""{"edition":"latex","updatedAt":"2026-03-01T10:20:30Z"}""")
        }
    }
}
