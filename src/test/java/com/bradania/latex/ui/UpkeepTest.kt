package com.bradania.latex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.Plan
import org.junit.Assert.assertEquals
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
        val paths = listOf("/api/entitlement", "/api/family/check", "/api/latex/app-update", "/family/v1.json")
        TestApi(
            mapOf(
                paths[0] to """{"userId":"u1","trial":{"active":false}}""",
                paths[1] to """{"eligible":false}""",
            ),
        ).use { api ->
            val model = AppModel(ServedPlatform(api.base, BradaniaSession("rct_test", "u1", "reader@example.com")))
            compose.setContent { LatexApp(model) }
            compose.waitUntil(10_000) { synchronized(api.calls) { api.calls.containsAll(paths) } }
            assertEquals(Plan.FREE, model.account.plan)
        }
    }
}
