/*
 * Checks, with no session and the default API address, that the files pane marks the sample
 * project's main file with a star and that compile opens the sign-in prompt.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    @Test
    fun aCompileWithoutAnAccountAsksToSignInAndTheFilesListTheMainFile() {
        // ServedPlatform() starts with no session, so the compile cannot get a token.
        val model = AppModel(ServedPlatform(), checkUpdates = false)
        val t = model.texts
        val project = model.createSample()
        compose.setContent { LatexLocals(t) { ProjectScreen(model, project, compileOnOpen = false) {} } }

        compose.onNodeWithText(t.paneFiles).performClick()
        compose.onAllNodesWithText("★ main.tex", substring = true).onFirst().assertExists()
        compose.onNodeWithText(t.compile).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(t.signInTitle).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one sign-in title must be shown, not one per pane.
        assertEquals(1, compose.onAllNodesWithText(t.signInTitle).fetchSemanticsNodes().size)
    }
}
