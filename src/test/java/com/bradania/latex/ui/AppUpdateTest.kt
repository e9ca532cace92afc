/*
 * Each test serves an update feed from TestApi, builds AppModel with update checks left on,
 * renders the whole LatexApp and waits for the notice. A required update must hide the first-run
 * intro and open the feed's url through the platform. An optional one is dismissed with Later,
 * after which the library title must show and the model must hold no notice and no block.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update feed at apiBase decides: a required update blocks the app, an optional one asks. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    /**
     * Wraps one entry under platforms.android; for example {"latestVersion":"1.5"} is served as
     * {"platforms":{"android":{"latestVersion":"1.5"}}}.
     */
    private fun feed(entry: String) = TestApi(mapOf("/api/latex/app-update" to """{"platforms":{"android":$entry}}"""))

    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aRequiredUpdateBlocksTheLibraryAndOpensTheFeedsLink() = feed("""{"minimumVersion":"2.0","url":"https://example.org/get"}""").use { api ->
        val platform = ServedPlatform(apiBase = api.base)
        val model = AppModel(platform)
        val t = model.texts
        compose.setContent { LatexApp(model) }
        shows(t.updateRequiredTitle)
        // The intro's skip button is absent while the required notice is up, even though the intro
        // was never finished.
        compose.onNodeWithText(t.introSkip).assertDoesNotExist()
        compose.onNodeWithText(t.update).performClick()
        // platform.opened records every url the app asks to open, so a single entry proves only
        // the feed's link was opened.
        assertEquals(listOf("https://example.org/get"), platform.opened)
    }

    @Test
    fun anOptionalUpdateAsksOnceAndLaterLeavesTheLibrary() = feed("""{"latestVersion":"1.5"}""").use { api ->
        val model = AppModel(ServedPlatform(apiBase = api.base))
        val t = model.texts
        // Marking the intro done before rendering puts the library, not the intro, under the
        // optional notice.
        model.onboarding.introDone()
        compose.setContent { LatexApp(model) }
        shows(t.updateAvailableTitle)
        compose.onNodeWithText(t.later).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(t.updateAvailableTitle).assertDoesNotExist()
        compose.onNodeWithText("Bradania for LaTeX").assertExists()
        // Both fields are checked so that Later clears the notice without leaving the app blocked.
        assertTrue(model.updates.notice == null && !model.updates.blocks)
    }
}
