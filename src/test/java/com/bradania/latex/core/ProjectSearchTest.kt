/*
 * Checks search and replace on a two-line sample that mixes letter case, an underscore suffix and
 * a parenthesis. It counts matches, reads line numbers and in-line ranges, replaces all or one
 * match, and caps results across several files.
 */
package com.bradania.latex.core

import com.bradania.latex.core.ProjectSearch.Options
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProjectSearchTest {
    private val text = "Alpha alphabet ALPHA\nbeta alpha_1 (x)\n"

    private fun count(options: Options) = ProjectSearch.find("main.tex", text, options).size

    @Test
    fun caseWholeWordAndRegex() {
        // Ignoring case, Alpha, alphabet, ALPHA and alpha_1 all match, which gives 4. With case
        // on, only alphabet and alpha_1 match, which gives 2.
        assertEquals(4, count(Options("alpha")))
        assertEquals(2, count(Options("alpha", caseSensitive = true)))
        // Underscore is a word character, so alpha_1 is no whole word.
        assertEquals(listOf(1, 1), ProjectSearch.find("main.tex", text, Options("alpha", wholeWord = true)).map { it.line })
        // An alternation stays wholly between the word boundaries.
        assertEquals(3, count(Options("alpha|beta", regex = true, wholeWord = true)))
        assertEquals(0, count(Options("")))
        // Index 1 is the second case-sensitive match, the alpha in alpha_1. Its inLine range
        // counts characters from the start of that line, 5 through 9 inclusive.
        val match = ProjectSearch.find("main.tex", text, Options("alpha", caseSensitive = true))[1]
        assertEquals("beta alpha_1 (x)", match.lineText)
        assertEquals(5..9, match.inLine)
        assertThrows(ProjectSearch.InvalidPattern::class.java) { count(Options("(", regex = true)) }
    }

    @Test
    fun replaceAndTruncate() {
        assertEquals("Alpha alphabet ALPHA\nbeta 1-alpha (x)\n" to 1,
            ProjectSearch.replaceAll(text, Options("(\\w+)_(\\d)", regex = true), "$2-$1"))
        // Plain mode keeps '$' literal.
        assertEquals("a \$1 b" to 1, ProjectSearch.replaceAll("a x b", Options("x"), "\$1"))
        val options = Options("beta")
        val match = ProjectSearch.find("main.tex", text, options).single()
        assertEquals(text.replace("beta", "gamma"), ProjectSearch.replaceOne(text, match, options, "gamma"))
        // A match recorded before the text moved is not replaced.
        assertNull(ProjectSearch.replaceOne("%$text", match, options, "gamma"))
        // Two copies of the four-match text are searched with a limit of 5. The result stops at 5
        // matches drawn from both files and is flagged truncated.
        val results = ProjectSearch.findAll(listOf("a.tex" to text, "b.tex" to text), Options("alpha"), limit = 5)
        assertEquals(true, results.truncated)
        assertEquals(5 to 2, results.matches.size to results.files)
    }
}
