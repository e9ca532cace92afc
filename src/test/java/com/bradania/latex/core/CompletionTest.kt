/*
 * Indexes a small in-memory project with ProjectIndexer (a main file, an input chapter, a bib file
 * and an image), then checks completion suggestions, how applying one changes the text, and
 * ranking. Inputs mark the cursor with '|'; complete() strips it, asks Completion.context and
 * Completion.suggestions, and returns the first suggestion with the text after applying it.
 */
package com.bradania.latex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CompletionTest {
    private val files = mapOf(
        "main.tex" to """
            \documentclass{article}
            \newcommand{\vect}[1]{\mathbf{#1}}
            \begin{document}
            \section{Introduction}\label{sec:intro}
            \input{chapters/one}
            \end{document}
        """.trimIndent(),
        "chapters/one.tex" to "\\section{One}\\label{sec:one}\n",
        "refs.bib" to "@book{knuth1984, author = {Donald E. Knuth}, title = {The {\\TeX}book}, year = 1984}\n" +
            "@book{lamport94, author = {Leslie Lamport}, title = {{\\LaTeX}}, year = 1994}\n",
        "fig.png" to "",
    )
    /**
     * Contents are looked up in the map by path, with main.tex as the root; fig.png has empty
     * content but is still a path that includegraphics can offer.
     */
    private val index = ProjectIndexer().index(files.keys.toList(), "main.tex") { files[it] }

    /** The first suggestion at the '|' of [marked], and the text once it is applied. */
    private fun complete(marked: String): Pair<Completion.Suggestion, String>? {
        // Example: in "See \\ref{sec:i|}" the '|' sits at index 14, so the text becomes "See
        // \\ref{sec:i}" with the cursor before the closing brace.
        val cursor = marked.indexOf('|')
        val text = marked.removeRange(cursor, cursor + 1)
        // When there is no completion context, as inside a % comment or after a closed argument,
        // complete returns null.
        val context = Completion.context(text, cursor) ?: return null
        val first = Completion.suggestions(context, text, index, currentFile = "main.tex").first()
        return first to first.apply(text).first
    }

    @Test
    fun argumentsCompleteFromTheProject() {
        assertEquals("See \\ref{sec:intro}", complete("See \\ref{sec:i|}")!!.second)
        // Only the key after the last comma is replaced, and the closing brace is added.
        assertEquals("\\cite{knuth1984,lamport94}", complete("\\cite{knuth1984,la|")!!.second)
        assertEquals("\\input{chapters/one}", complete("\\input{cha|")!!.second)
        assertEquals("\\includegraphics{fig.png}", complete("\\includegraphics{f|")!!.second)
        // \end offers the innermost open environment.
        assertEquals("itemize", complete("\\begin{enumerate}\\begin{itemize}\\item x\n\\end{|")!!.first.label)
        // A closing brace already there is not doubled.
        assertEquals("\\begin{itemize}\\end{itemize}", complete("\\begin{itemize}\\end{it|}")!!.second)
        assertNull(complete("% \\ref{|"))
        assertNull(complete("\\ref{a}|"))
    }

    @Test
    fun projectMacrosJoinTheCommands() {
        val text = "\\vec"
        // single fails unless exactly one suggestion is \vect; the one-argument \newcommand is
        // expected to show source project and detail {}.
        val vect = Completion.suggestions(Completion.context(text, text.length)!!, text, index).single { it.label == "\\vect" }
        assertEquals("project" to "{}", vect.source to vect.detail)
    }

    @Test
    fun rankingFoldsCaseAndAccentsAndMatchesInOrder() {
        // Expected ranks: 0 for a prefix in the same case, 1 when only folding case and accents
        // makes it a prefix, 2 for a match inside the word, 3 for letters in order but apart,
        // which counts only with fuzzy set.
        assertEquals(0, Completion.rank("equation", "equ"))
        assertEquals(1, Completion.rank("Équation", "equ"))
        assertEquals(2, Completion.rank("subequations", "equ"))
        assertEquals(3, Completion.rank("itemize", "itz", fuzzy = true))
        assertNull(Completion.rank("itemize", "itz"))
    }
}
