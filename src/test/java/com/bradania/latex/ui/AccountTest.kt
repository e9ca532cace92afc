/*
 * Drives the settings dialog's plan page through an email-code sign-in against a local TestApi
 * that answers the account, session and entitlement paths with fixed JSON. The nested signIn
 * helper runs twice, once before a sign-out and once before an account deletion, so every wait
 * inside it must hold again after the session has been cleared. The stored session is checked
 * through platform.sessions after each step, and the TestApi's call log is checked at the end for
 * the session and deletion requests.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bradania.latex.core.SettingsCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Not annotated itself: it reaches JUnit only inside the chain, where
     * composeActivityDeclared() is the outer rule and so is set up before it.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    /**
     * Polls the semantics tree for up to 10 seconds until at least one node shows exactly this
     * text; waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInWithAnEmailCodeSignOutThenSignInAgainAndDeleteTheAccount() {
        TestApi(
            mapOf(
                "/api/account/code" to "{}",
                "/api/account/session" to """{"token":"rct_1","userId":"u1"}""",
                "/api/entitlement" to """{"userId":"u1","trial":{"active":false}}""",
                "/api/account" to "{}",
            ),
        ).use { api ->
            val platform = ServedPlatform(api.base)
            // With update checks off, the model never asks for an update feed, which this
            // TestApi's map does not serve.
            val model = AppModel(platform, checkUpdates = false)
            val t = model.texts
            compose.setContent { LatexLocals(t) { SettingsDialog(model, initialCategory = SettingsCategory.PLAN) {} } }

            fun signIn() {
                compose.onNodeWithText(t.signIn).performClick()
                compose.onNode(hasSetTextAction()).performTextInput("reader@example.com")
                compose.onNodeWithText(t.sendCode).performClick()
                val sent = t.codeSentTo("reader@example.com")
                // The code field only appears once the send request has come back, so typing
                // before this wait would miss it.
                waitFor(sent)
                // The sixth digit signs in by itself.
                compose.onNode(hasSetTextAction()).performTextInput("123456")
                waitFor(t.signedInAs("reader@example.com"))
                // The dialog closes once the first entitlement has been asked for.
                compose.waitUntil(10_000) { compose.onAllNodes(hasText(sent)).fetchSemanticsNodes().isEmpty() }
                // The token is the one the served session path returns, so this proves the sign-in
                // answer was stored.
                assertEquals("rct_1", platform.sessions.load()?.token)
            }

            signIn()
            // Sign-out returns the page to its signed-out explanation and must leave no stored
            // session.
            compose.onNodeWithText(t.signOut).performClick()
            waitFor(t.accountWhy)
            assertNull(platform.sessions.load())

            signIn()
            compose.onNodeWithText(t.deleteAccount).performClick()
            compose.onNodeWithText(t.deleteConfirm).performClick()
            waitFor(t.accountWhy)
            assertNull(platform.sessions.load())
            // Two sign-ins and one sign-out on the session path, then the account's deletion.
            assertEquals(3, api.calls.count { it == "/api/account/session" })
            // An exact match in the call list, so only the bare account path counts, not its
            // sub-paths.
            assertTrue("/api/account" in api.calls)
        }
    }
}
