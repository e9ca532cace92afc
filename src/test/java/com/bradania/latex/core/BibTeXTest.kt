package com.bradania.latex.core

import org.junit.Assert.assertEquals
import org.junit.Test

class BibTeXTest {
    private val text = """
        @string{jrnl = "Journal of Tests"}
        @comment{ @book{ignored, title = {x}} }
        @article{a1,
          author = {Ludwig van Beethoven and Smith, John and others},
          title = {The {TeX} Way},
          journal = jrnl # " 12",
          note = "mail me@example.org",
          year = 2020
        }
        @book(b2, title = {Parens (and braces)}, editor = "Doe, Jane")
        @misc{, title = {no key}}
    """.trimIndent()

    @Test
    fun entriesMacrosAndSpans() {
        val spans = BibTeX.spans(text, "refs.bib")
        val entries = spans.map { it.first }
        // @string, @comment and the keyless entry give no entry; the '@' in a value starts none.
        assertEquals(listOf("a1", "b2"), entries.map { it.key })
        val a1 = entries[0]
        assertEquals("Journal of Tests 12", a1.fields["journal"])
        assertEquals("2020", a1.year)
        assertEquals("The TeX Way", a1.title)
        assertEquals(3, a1.line)
        assertEquals("refs.bib", a1.file)
        assertEquals("Parens (and braces)", entries[1].fields["title"])
        val span = text.substring(spans[0].second)
        assertEquals(true, span.startsWith("@article{a1,") && span.endsWith("}"))
    }

    @Test
    fun shortAuthors() {
        assertEquals("van Beethoven et al.", BibTeX.parse(text)[0].authors)
        // Without an author the editor is used; "Family, Given" gives the family name.
        assertEquals("Doe", BibTeX.parse(text)[1].authors)
        assertEquals("Knuth & Lamport", BibTeX.shortAuthors("Donald E. Knuth and Leslie Lamport"))
        // A braced group is one name, whatever it holds.
        assertEquals("Barnes and Noble", BibTeX.shortAuthors("{Barnes and Noble}"))
        assertEquals(null, BibTeX.shortAuthors("  "))
    }
}
