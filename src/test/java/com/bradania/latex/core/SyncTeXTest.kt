package com.bradania.latex.core

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SyncTeXTest {
    /** PDF points in scaled points, the unit a .synctex file writes. */
    private fun sp(pt: Double) = Math.round(pt * 65536 * 72.27 / 72)

    /** An hbox of [tag] and [line] with its baseline at y, 400pt wide, 10pt high and 2pt deep. */
    private fun box(tag: Int, line: Int, y: Double) =
        "(${tag},$line:${sp(72.0)},${sp(y)}:${sp(400.0)},${sp(10.0)},${sp(2.0)}\n)\n"

    private val synctex = SyncTeX.fromGzip(gzip("""SyncTeX Version:1
Input:1:/project/main.tex
Input:2:/project/./sections/method.tex
Input:3:/usr/share/texlive/article.cls
Output:pdf
Magnification:1000
Unit:1
Content:
{1
[1,1:0,0:${sp(595.0)},${sp(842.0)},0
${box(1, 10, 100.0)}${box(2, 3, 130.0)}${box(3, 50, 111.0)}]
}1
{2
${box(1, 20, 100.0)}}2
Input:4:/project/appendix.tex
{4
${box(4, 1, 100.0)}}4
Postamble:
"""))!!

    private fun gzip(text: String): ByteArray = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
    }.toByteArray()

    @Test
    fun forwardFindsTheFirstBoxOnOrAfterTheLine() {
        val at = synctex.forward("main.tex", 10)!!
        assertEquals(1, at.page)
        assertEquals(72.0, at.rect.minX, 0.01)
        assertEquals(90.0, at.rect.minY, 0.01)
        assertEquals(102.0, at.rect.maxY, 0.01)
        assertEquals(2, synctex.forward("main.tex", 11)!!.page)
        assertEquals(120.0, synctex.forward("sections/method.tex", 1)!!.rect.minY, 0.01)
        assertNull(synctex.forward("main.tex", 21))
        assertNull(synctex.forward("article.cls", 1))
        // A file input after the first page has its Input record inside the content.
        assertEquals(4, synctex.forward("appendix.tex", 1)!!.page)
    }

    @Test
    fun inverseFindsTheNearestBoxOfAProjectFile() {
        assertEquals(SyncTeX.Hit("main.tex", 10), synctex.inverse(1, 100.0, 95.0))
        assertEquals(SyncTeX.Hit("sections/method.tex", 3), synctex.inverse(1, 100.0, 125.0))
        // The class file's box lies right at the point, but only project files are hits.
        assertEquals(SyncTeX.Hit("main.tex", 10), synctex.inverse(1, 100.0, 110.0))
        assertEquals(SyncTeX.Hit("main.tex", 20), synctex.inverse(2, 500.0, 700.0))
        assertNull(synctex.inverse(3, 100.0, 100.0))
    }

    @Test
    fun editorLineSkipsStructuralLinesUpwards() {
        val source = "a\n\\begin{x}\nb\n\\end{x}\n% note\n\nc\n"
        assertEquals(3, SyncTeX.editorLine(6, source))
        assertEquals(7, SyncTeX.editorLine(7, source))
        assertEquals(1, SyncTeX.editorLine(0, source))
    }
}
