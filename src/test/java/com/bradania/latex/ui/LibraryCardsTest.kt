/*
 * Each test renders the whole LatexApp on a ServedPlatform and works the library screen. A tapped
 * row opens its project and back returns; the household card appears when another family app is
 * reported and goes for good after See plans; a family app notice follows a large bibliography and
 * opens that app's page. The shows helper matches substrings, so text inside longer nodes counts.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bradania.family.FamilyTextField
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.ProjectLibrary
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's rows and cards: open a project and come back; the household card; a family app's notice. */
@RunWith(RobolectricTestRunner::class)
class LibraryCardsTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    /**
     * Waits up to 10 seconds for any node containing the text.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aTappedRowOpensItsProjectAndBackReturnsToTheLibrary() {
        val platform = ServedPlatform()
        // The project is written before the model exists, so the model finds it when it starts.
        ProjectLibrary(platform.projectsRoot).create("Thesis", mapOf("main.tex" to "\\section{Opened here}".toByteArray()), "main.tex")
        val model = AppModel(platform, checkUpdates = false)
        val t = model.texts
        compose.setContent { LatexApp(model) }
        compose.onNodeWithText("Thesis").performClick()
        shows("Opened here")
        // The library's sample button is gone while the editor is shown.
        compose.onNodeWithText(t.createSample).assertDoesNotExist()
        compose.onNodeWithContentDescription(t.back).performClick()
        // Back shows the library's sample entry again, and the editor's text is gone.
        shows(t.sampleShort)
        compose.onNodeWithText("Opened here", substring = true).assertDoesNotExist()
    }

    @Test
    fun theHouseholdCardLeadsToThePlansAndGoesForGood() {
        val served = ServedPlatform()
        // Delegates to the served platform but reports "zotero" as an installed app id, which is
        // what brings up the household card.
        val platform = object : Platform by served { override fun bradaniaApps() = listOf("zotero") }
        val model = AppModel(platform, checkUpdates = false)
        val t = model.texts
        // Marking the intro done lets the library, and so the card, show first.
        model.onboarding.introDone()
        compose.setContent { LatexApp(model) }
        shows(t.bradaniaCardBody)
        compose.onNodeWithText(t.seePlans).performClick()
        shows(t.statusFree)
        compose.onNodeWithText(t.bradaniaCardBody).assertDoesNotExist()
        // The card is marked done in onboarding, not just hidden.
        assertTrue(model.onboarding.bradaniaCardDone)
    }

    @Test
    fun aFamilyAppNoticeFollowsTheBibliographyAndOpensItsPage() {
        val platform = ServedPlatform()
        // The install time is set ten days back before the model is built, so the model reads it
        // at start.
        platform.prefs.putString("family.installedAt", Instant.now().minus(Duration.ofDays(10)).toString())
        val model = AppModel(platform)
        val t = model.texts
        model.onboarding.introDone()
        compose.setContent { LatexApp(model) }
        compose.waitForIdle()
        // A bibliography of eleven entries, in a project not linked to a collection, calls for the reference app.
        val bib = (1..11).joinToString("\n") { "@article{k$it, title={T$it}}" }
        model.library.create("Review", mapOf("main.tex" to "x".toByteArray(), "refs.bib" to bib.toByteArray()), "main.tex")
        // Reload is needed for the new project to be seen.
        model.reload()
        val zotero = BradaniaApps.bundled.first { it.id == "zotero" }
        val name = model.bradaniaApps.text(zotero, FamilyTextField.NAME, t)
        shows(name)
        compose.onNodeWithText(t.open).performClick()
        // Not installed, on a build that doesn't sell through the store: its download page.
        assertEquals(listOf(zotero.androidPage), platform.opened)
        // Opening the app's page also removes its notice.
        compose.onNodeWithText(name).assertDoesNotExist()
    }
}
