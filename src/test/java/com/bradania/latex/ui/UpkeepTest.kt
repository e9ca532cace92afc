/*
 * Checks that showing the app for a signed-in account requests the entitlement, the family check,
 * the update feed and the family catalogue from a local TestApi. It also checks that the served
 * catalogue replaces the bundled one. The model's ServedPlatform points at the TestApi base with a
 * session, so the account is signed in from the start.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.Plan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpkeepTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    @Test
    fun comingBackToTheAppChecksThePlanTheFamilyTheUpdateFeedAndTheProductCatalogue() {
        // The four paths the test waits for. The update feed, paths[2], has no canned body in the
        // map below.
        val paths = listOf("/api/entitlement", "/api/family/check", "/api/latex/app-update", "/family/v1.json")
        TestApi(
            mapOf(
                paths[0] to """{"userId":"u1","trial":{"active":false}}""",
                paths[1] to """{"eligible":false}""",
                paths[3] to """{"version":1,"products":[{"id":"zotero","hidden":true}]}""",
            ),
        ).use { api ->
            val model = AppModel(ServedPlatform(api.base, BradaniaSession("rct_test", "u1", "reader@example.com")))
            // Before any UI is shown, the model lists zotero, which the served catalogue marks as
            // hidden.
            assertTrue(model.bradaniaApps.products.any { it.id == "zotero" })
            compose.setContent { LatexApp(model) }
            // Waits up to 10 s until all four paths have been asked for, holding the lock on
            // api.calls while containsAll walks it.
            compose.waitUntil(10_000) { synchronized(api.calls) { api.calls.containsAll(paths) } }
            // The served catalogue hides a product the bundled one lists.
            val until = System.currentTimeMillis() + 10_000
            // Polls every 50 ms, idling compose between polls, for up to 10 s until zotero drops
            // out of the list.
            while (model.bradaniaApps.products.any { it.id == "zotero" } && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                compose.waitForIdle()
            }
            assertTrue(model.bradaniaApps.products.none { it.id == "zotero" })
            // The served entitlement has only a user id and an inactive trial, and the account's
            // plan is FREE.
            assertEquals(Plan.FREE, model.account.plan)
        }
    }
}
