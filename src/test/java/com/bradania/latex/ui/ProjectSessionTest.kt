/*
 * Builds ProjectSession objects directly over a temporary folder and a TestScope, so the autosave
 * delay passes only when the test advances virtual time. Each open() writes the given files into
 * the same "paper" folder and returns a new session over it. A later open() can therefore reopen
 * what an earlier session saved. The tests check saving on disk, figure and table edits, and word
 * counts that follow \input.
 */
package com.bradania.latex.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Project
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.Texts
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editing jobs of an open project: autosave, figure, table and word count. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ProjectSessionTest {
    /**
     * Shared by every open() in a test, so the folder and its files stay in place between
     * sessions.
     */
    private val root: File = Files.createTempDirectory("session-test").toFile()
    /**
     * Virtual time: the autosave runs only after advanceTimeBy and runCurrent.
     */
    private val scope = TestScope()

    /**
     * Creates subfolders for nested names such as "sub/part.tex". Called with no files, it reopens
     * what is already there.
     */
    private fun open(vararg files: Pair<String, String>): ProjectSession {
        val dir = File(root, "paper").apply { mkdirs() }
        files.forEach { (name, text) -> File(dir, name).apply { parentFile.mkdirs() }.writeText(text) }
        return ProjectSession(Project(dir), File(root, "cache"), scope, Texts.EN, HistoryStore(File(root, "history")))
    }

    /**
     * Puts the caret just past the first occurrence of marker. For example, "Hello world.\n" puts
     * it at the start of the next line.
     */
    private fun ProjectSession.caretAfter(marker: String) =
        edit(editor.copy(selection = TextRange(editor.text.indexOf(marker) + marker.length)))

    private val main = "\\documentclass{article}\n\\begin{document}\nHello world.\n\\end{document}\n"

    @Test
    fun anEditIsSavedASecondLaterAndReadBack() {
        val session = open("main.tex" to main)
        val edited = main.replace("Hello world.", "Hello again, world.")
        session.edit(TextFieldValue(edited))
        scope.advanceTimeBy(500)
        scope.runCurrent()
        // Nothing is written while typing goes on.
        assertEquals(main, File(session.project.dir, "main.tex").readText())
        // 500 + 600 = 1100 ms has now passed, which is past the autosave delay.
        scope.advanceTimeBy(600)
        scope.runCurrent()
        assertEquals(edited, File(session.project.dir, "main.tex").readText())
        assertEquals(edited, open().editor.text)
        // A write that fails keeps the edit unsaved and says why.
        val removed = open("sub/part.tex" to main).apply { open("sub/part.tex") }
        removed.edit(TextFieldValue(edited))
        File(removed.project.dir, "sub").deleteRecursively()
        // The file's folder is gone, so this write fails.
        removed.save()
        assertTrue(removed.dirty && removed.message != null)
    }

    @Test
    fun aFigureIsInsertedAndGraphicxAdded() {
        val session = open("main.tex" to main)
        session.caretAfter("Hello world.\n")
        val bytes = byteArrayOf(1, 2, 3)
        assertTrue(session.addFigure("figures/plot.png", bytes, "A plot", "fig:plot", "", graphicx = true))
        val text = session.editor.text
        assertTrue(text, text.contains("\\usepackage{graphicx}"))
        // The figure block lands right after the caret's line.
        assertTrue(text, text.contains("Hello world.\n\\begin{figure}[htbp]\n  \\centering\n  \\includegraphics[width=0.8\\linewidth]{figures/plot.png}\n  \\caption{A plot}\n  \\label{fig:plot}\n\\end{figure}"))
        assertTrue(File(session.project.dir, "figures/plot.png").readBytes().contentEquals(bytes))
    }

    @Test
    fun anEditedTableIsWrittenBack() {
        val table = "\\begin{tabular}{ll}\n  a & b \\\\\n  c & d \\\\\n\\end{tabular}\n"
        val session = open("main.tex" to main.replace("Hello world.\n", table))
        session.caretAfter("a &")
        // !! fails the test if no tabular surrounds the caret.
        val found = Tabular.at(session.editor.text, session.editor.selection.start)!!
        // Indexes count from zero, so cell(1, 1) is the second row's second column: "d" becomes
        // "e".
        session.putTable(found.table.cell(1, 1, "e"), found, floating = true, booktabs = false)
        session.save()
        val saved = File(session.project.dir, "main.tex").readText()
        assertTrue(saved, saved.contains("c & e"))
        assertTrue(saved, !saved.contains("c & d"))
        // Exactly one tabular means the table was replaced in place, not inserted as a second
        // copy.
        assertEquals(1, Regex("""\\begin\{tabular\}""").findAll(saved).count())
    }

    @Test
    fun theWordCountFollowsAnInput() {
        val session = open(
            "main.tex" to main.replace("Hello world.", "Hello world.\n\\input{chapter}"),
            "chapter.tex" to "\\section{Method}\nWe count three words here.\n",
        )
        val counts = wordCounts(session).toMap()
        assertEquals(setOf("main.tex", "chapter.tex"), counts.keys)
        // Only "Hello world." counts; the \input line adds no words.
        assertEquals(2, counts.getValue("main.tex").textWords)
        assertEquals(5, counts.getValue("chapter.tex").textWords)
        // The \section title counts as one header word and is kept apart from the five text words.
        assertEquals(1, counts.getValue("chapter.tex").headerWords)
    }
}
