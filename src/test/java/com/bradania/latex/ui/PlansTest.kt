/*
 * Both tests start signed in with a fixed BradaniaSession handed to ServedPlatform, against a
 * TestApi serving canned JSON. In the first, buying opens the served checkout url, and after the
 * entitlement has been fetched at least twice and is still unpaid, the plan must stay FREE while
 * billing keeps waiting. In the second, a family code refused with reason code_expired must show
 * the expired message.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
class PlansTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    /**
     * Used by both tests, so each starts already signed in as u1.
     */
    private val session = BradaniaSession("rct_test", "u1", "reader@example.com")

    @Test
    fun unpaidAccountStaysFreeAfterTheCheckoutOpensAndTheEntitlementComesBackUnpaid() {
        TestApi(
            mapOf(
                "/api/entitlement" to """{"userId":"u1","trial":{"active":false}}""",
                "/api/family/check" to """{"eligible":false}""",
                "/api/latex/checkout" to """{"checkoutUrl":"https://pay.example/checkout/1"}""",
            ),
        ).use { api ->
            val platform = ServedPlatform(api.base, session)
            val model = AppModel(platform, checkUpdates = false)
            val t = model.texts
            compose.setContent { LatexLocals(t) { PlansDialog(model) {} } }

            // The button is scrolled into view before it is clicked.
            compose.onNodeWithText(t.buyPro).performScrollTo().performClick()
            compose.waitUntil(10_000) { platform.opened.isNotEmpty() }
            assertEquals(listOf("https://pay.example/checkout/1"), platform.opened)
            // The dialog's own refresh, then the first poll of the opened checkout.
            compose.waitUntil(15_000) { synchronized(api.calls) { api.calls.count { it == "/api/entitlement" } } >= 2 }
            compose.waitForIdle()
            assertEquals(Plan.FREE, model.account.plan)
            // The unpaid answer leaves billing still waiting on the browser, and the texts below
            // confirm both states on screen.
            assertTrue(model.billing.waiting)
            compose.onNodeWithText(t.statusFree).assertExists()
            compose.onNodeWithText(t.waitingBrowser).assertExists()
        }
    }

    @Test
    fun familyCodeRefusedAsExpiredShowsItsMessage() {
        TestApi(mapOf("/api/family/check" to """{"eligible":false,"reason":"code_expired"}""")).use { api ->
            val model = AppModel(ServedPlatform(api.base, session), checkUpdates = false)
            val t = model.texts
            compose.setContent { LatexLocals(t) { FamilyCodeDialog(model) {} } }

            // Any code text does here, since the served check refuses it whatever it is.
            compose.onNode(hasSetTextAction()).performTextInput("ABCD-EFGH-JK")
            compose.onNodeWithText(t.familyCodeCheck).performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText(t.familyCodeExpired)).fetchSemanticsNodes().isNotEmpty()
            }
            // An exact path match in the call log, so the refusal came from the served check.
            assertTrue(api.calls.contains("/api/family/check"))
        }
    }
}
