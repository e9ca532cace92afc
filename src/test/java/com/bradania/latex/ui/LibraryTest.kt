/*
 * Renders LibraryScreen alone and creates one project by each of three paths: the sample, a zip
 * taken from platform.pickedZip, and a template. The opened list collects every project the screen
 * hands to its callback. The test checks that there are three, that they match model.projects,
 * that each name is shown, and that the zip's single top folder is stripped on import.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bradania.latex.core.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    /**
     * Builds a zip in memory with one entry per path and text pair, in the order given.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((path, text) in files) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Test
    fun sampleZipAndTemplateProjectsAreListedAndTheZipLosesItsTopFolder() {
        val platform = ServedPlatform()
        // The picked zip is set before the screen is shown so the import button takes it. Both
        // entries sit under thesis/, and refs.bib is empty.
        platform.pickedZip = "thesis.zip" to zip(
            "thesis/main.tex" to "\\documentclass{article}\\begin{document}x\\end{document}",
            "thesis/refs.bib" to "",
        )
        val model = AppModel(platform, checkUpdates = false)
        val t = model.texts
        val opened = mutableListOf<Project>()
        compose.setContent { LatexLocals(t) { LibraryScreen(model) { opened += it } } }

        // A first run with no projects opens on the intro.
        compose.onNodeWithText(t.introSkip).performClick()
        compose.onNodeWithText(t.createSample).performClick()
        compose.onAllNodesWithText(t.importZip).onFirst().performClick()
        compose.onAllNodesWithText(t.newFromTemplate).onFirst().performClick()
        compose.onNodeWithText(t.create).performClick()
        compose.waitForIdle()

        assertEquals(3, opened.size)
        // Canonical paths are compared, so the same folder reached by different path spellings
        // still matches.
        assertEquals(opened.map { it.dir.canonicalPath }.toSet(), model.projects.map { it.dir.canonicalPath }.toSet())
        for (project in opened) compose.onAllNodesWithText(project.name).onFirst().assertExists()
        // The second opened project is the zip import, since the clicks go sample, zip, template.
        val imported = opened[1].dir
        assertTrue(File(imported, "main.tex").isFile)
        // thesis/main.tex lands as main.tex, with no thesis folder left inside.
        assertFalse(File(imported, "thesis").exists())
    }
}
