/*
 * Drives each settings page through the Compose UI under Robolectric, reaching it the way a person
 * does. open() marks the intro done, shows LatexApp, taps Settings and then taps the page's
 * category row, found by its test tag. Small helpers click by text, flip the switch level with a
 * label, type into labelled fields and wait for text to appear. Each test then checks that the
 * change reached the model, the stored prefs or secrets, the platform's opened URLs, or the calls
 * recorded by a local TestApi. Tunnel replaces the default ProxySelector so requests for outside
 * hosts reach a loopback socket, and closing it puts the earlier selector back.
 */
package com.bradania.latex.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.Appearance
import com.bradania.latex.core.PageColor
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.SettingsCategory
import com.bradania.latex.core.Texts
import java.io.File
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each settings page as a person reaches it: the library's Settings button, then the page's row. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * This is not annotated as a rule, so it runs only through the chain below.
     */
    private val compose = createComposeRule()

    /**
     * The outer rule wraps the compose rule, so its setup runs before the compose rule starts and
     * its teardown runs after the compose rule ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    private fun app(platform: Platform = ServedPlatform()) = AppModel(platform, checkUpdates = false)

    /**
     * Call this once per test, before any other UI step, because it sets the content. The intro is
     * marked done first so it does not stand in front of the Settings button. The texts it returns
     * are read right after setContent.
     */
    private fun open(model: AppModel, category: SettingsCategory): Texts {
        model.onboarding.introDone()
        compose.setContent { LatexApp(model) }
        val t = model.texts
        compose.onNodeWithText(t.settings).performClick()
        // Category rows carry the tag settings.category.<id>. Rows below the fold must be scrolled
        // into view before they can be clicked.
        compose.onNodeWithTag("settings.category.${category.id}").performScrollTo().performClick()
        return t
    }

    /**
     * performScrollTo throws for a node with no scrollable ancestor, so its failure is ignored and
     * the click happens either way. The lookup itself fails if no node, or more than one node,
     * shows the text.
     */
    private fun click(text: String) =
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** The switch on the row of [label]: the one level with it. */
    private fun switch(label: String) {
        // This is the label's vertical centre after scrolling, in root coordinates, which is the
        // same frame as the switches' bounds.
        val row = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable())
        // The first toggleable whose top-to-bottom span holds that centre wins. For example, a
        // label centred at y=420 matches a switch spanning 400..440. With no match, at is -1 and
        // the indexed lookup fails the test.
        val at = switches.fetchSemanticsNodes().indexOfFirst { row in it.boundsInRoot.top..it.boundsInRoot.bottom }
        switches[at].performClick()
    }

    /**
     * Matches an editable node whose text includes the label, so a field is found by its label
     * text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * Fails after 10 000 ms if no node anywhere shows the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun generalPageSetsAppearancePageColourDarkPdfPagesAndLanguage() {
        val model = app()
        val t = open(model, SettingsCategory.GENERAL)
        // Each pair of taps hits the text of the starting choice first, then the wanted choice.
        click(t.appearanceSystem); click(t.appearanceDark)
        click(t.pageColorPaper); click(t.pageColorSepia)
        switch(t.darkPdfPages)
        click(t.languageSystem); click(AppLanguage.DE.endonym)
        compose.waitForIdle()
        assertEquals(Appearance.DARK, model.settings.appearance)
        assertEquals(PageColor.SEPIA, model.settings.pdfPageLook.pageColor)
        assertTrue(model.settings.pdfPageLook.darkened)
        // The language choice is checked in two places: on the platform, and in the texts the
        // model hands out now, which are read afresh rather than through t.
        assertEquals(AppLanguage.DE, model.platform.appLanguage)
        assertEquals(AppLanguage.DE, model.texts.language)
    }

    @Test
    fun editorPageSetsWhatTheEditorReads() {
        val model = app()
        val t = open(model, SettingsCategory.EDITOR)
        click("14"); click("16")
        // Each switch is flipped once. The expected list false, false, true, false therefore means
        // spell check, completion and math preview started on, and line numbers started off.
        switch(t.spellCheck); switch(t.completionWhileTyping); switch(t.lineNumbers); switch(t.mathPreview)
        compose.waitForIdle()
        // A fresh AppSettings over the same prefs shows the values were written to storage.
        val again = AppSettings(model.platform.prefs)
        assertEquals(16, again.editorFontSize)
        assertEquals(listOf(false, false, true, false), listOf(again.spellCheck, again.completion, again.lineNumbers, again.mathPreview))
    }

    @Test
    fun ownKeyProviderOnThisMachineListsModelsPassesTheTestAndIsUsedAfterConsent() {
        // TestApi answers the two paths with canned bodies and records in calls each path that was
        // asked for.
        TestApi(
            mapOf(
                "/v1/models" to """{"data":[{"id":"tiny-1"}]}""",
                "/v1/chat/completions" to """{"choices":[{"message":{"content":"OK"},"finish_reason":"stop"}]}""",
            ),
        ).use { api ->
            val model = app()
            val t = open(model, SettingsCategory.AI)
            click(t.aiThisDevice); click(t.aiOwnKey)
            click(t.aiConsentAgree)
            click(t.aiChoose); click("Ollama / LM Studio")
            field(t.aiUrl).performTextInput("${api.base}/v1")
            field(t.aiModel).performTextInput("tiny-1")
            click(t.aiFetchModels)
            // Waits for the model label followed by ▾, which appears once the models have been
            // fetched.
            waitFor("${t.aiModel} ▾")
            click(t.aiTest)
            waitFor(t.aiConnected)
            click(t.aiUse)
            waitFor(t.aiInUse("Ollama / LM Studio · tiny-1"))
            // There is exactly one models fetch and one chat call, so pressing Use sent no
            // request.
            assertEquals(listOf("/v1/models", "/v1/chat/completions"), api.calls.toList())
            // The casts throw, failing the test, unless the FIX task routes Ready to an own-key
            // route.
            val route = (model.ai.router.route(AITask.FIX) as AIRouting.Ready).route as AIRoute.OwnKey
            assertEquals("${api.base}/v1", route.endpoint.baseUrl)
        }
    }

    /** Sends requests for hosts off this machine to a socket here: it records the CONNECT line, then refuses it. */
    private class Tunnel : AutoCloseable {
        /**
         * Handler threads add to this list, so it is synchronized; the test reads a copy of it
         * through toList().
         */
        val asked: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
        /**
         * Each handler waits on whichever latch is stored here when it reaches the await. At count
         * 0 the wait returns at once.
         */
        var release = CountDownLatch(0)
        /**
         * Port 0 picks a free port, and the socket is bound to loopback only.
         */
        private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val before = ProxySelector.getDefault()

        init {
            // When close() closes the socket, accept throws, runCatching turns that into null, and
            // the loop ends.
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    // One thread per connection, so a held request does not stop later ones from
                    // being accepted.
                    thread(isDaemon = true) {
                        client.use {
                            // Through an HTTP proxy, an HTTPS request opens with a CONNECT
                            // host:port line, and only that first line is kept.
                            asked += it.getInputStream().bufferedReader().readLine()
                            release.await(10, TimeUnit.SECONDS)
                            // Answering the CONNECT with 403 means the tunnel is never opened, so
                            // the client's request fails.
                            it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                        }
                    }
                }
            }
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI): List<Proxy> =
                    if (uri.host == "localhost" || uri.host == "127.0.0.1") listOf(Proxy.NO_PROXY)
                    else listOf(Proxy(Proxy.Type.HTTP, socket.localSocketAddress))
                override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
            })
        }

        /**
         * Restores the earlier selector before closing the socket.
         */
        override fun close() {
            ProxySelector.setDefault(before)
            socket.close()
        }
    }

    @Test
    fun mathModelDownloadAsksThePinnedFolderAndCanBeStopped(): Unit = Tunnel().use { tunnel ->
        val model = app()
        val t = open(model, SettingsCategory.MATH)
        click(t.mathDownload)
        // The refused tunnel leaves the download in the Failed state.
        compose.waitUntil(10_000) { model.math.model is MathReader.ModelState.Failed }
        assertEquals(listOf("CONNECT downloads.example:443 HTTP/1.1"), tunnel.asked.toList())
        // Retried, then stopped while its request waits.
        tunnel.release = CountDownLatch(1)
        // The new latch is in place before this retry, so the retry's request is held in the
        // handler while Stop is tapped.
        click(t.mathDownload)
        click(t.mathStopDownload)
        // The held request is released only after Stop, so the stop came while it was pending.
        tunnel.release.countDown()
        compose.waitUntil(10_000) { model.math.model !is MathReader.ModelState.Downloading }
        // A stop ends in Absent, not Failed, and the Download button is offered again.
        assertEquals(MathReader.ModelState.Absent, model.math.model)
        compose.onNodeWithText(t.mathDownload).assertExists()
    }

    @Test
    fun gitAccountIsAddedWithATokenAndRemovedAndGitHubSignInAsksForACode(): Unit = Tunnel().use { tunnel ->
        val model = app()
        val t = open(model, SettingsCategory.GIT)
        click(t.gitAddAccount)
        field(t.token).performTextInput("ghp_test")
        field(t.gitAuthorName).performTextInput("Ada")
        click(t.save)
        val account = model.git.accounts.single()
        // The token is stored in secrets under the account's secretName, while the author name is
        // kept on the account.
        assertEquals("ghp_test", model.platform.secrets.get(account.secretName))
        assertEquals("Ada", account.authorName)
        click(t.delete)
        assertTrue(model.git.accounts.isEmpty())
        // Deleting the account also removes its secret.
        assertEquals(null, model.platform.secrets.get(account.secretName))

        click(t.gitAddAccount)
        // Sign-in goes out through the tunnel. Since release is still the zero latch, it is
        // refused at once.
        click(t.gitHubSignIn)
        compose.waitUntil(10_000) { tunnel.asked.isNotEmpty() }
        waitFor(t.gitHubSignIn)
        // The token steps put nothing into the tunnel; only the sign-in's CONNECT line is
        // recorded.
        assertEquals(listOf("CONNECT github.com:443 HTTP/1.1"), tunnel.asked.toList())
        assertTrue(model.git.accounts.isEmpty())
    }

    @Test
    fun coeditPageSetsTheDevelopmentRelayAndIdentity() {
        val model = app()
        val t = open(model, SettingsCategory.COEDIT)
        // These fields are found by literal labels, not through Texts.
        field("Relay URL").performTextInput("http://127.0.0.1:9")
        field("Email").performTextInput("Ada@example.com")
        assertEquals("http://127.0.0.1:9", model.coediting.relayUrl)
        // The identity pairs a dev: id made from the lowercased email with the email exactly as
        // typed.
        assertEquals("dev:ada@example.com" to "Ada@example.com", model.coediting.identity)
    }

    @Test
    fun familyAppsPageSwitchesNoticesAndOpensAnApp() {
        val platform = ServedPlatform()
        val model = app(platform)
        val t = open(model, SettingsCategory.BRADANIA)
        assertTrue(model.bradaniaApps.noticesEnabled)
        switch(t.bradaniaNotices)
        assertFalse(model.bradaniaApps.noticesEnabled)
        // Either store label is accepted, and the first match is tapped.
        compose.onAllNodes(hasText(t.bradaniaGooglePlay) or hasText(t.bradaniaDownload)).onFirst().performScrollTo().performClick()
        assertEquals(1, platform.opened.size)
    }

    @Test
    fun guideOpensItsPageOnTheSiteAndReplaysTheIntroAndFaqAnswers() {
        val platform = ServedPlatform()
        val model = app(platform)
        val t = open(model, SettingsCategory.GUIDE)
        compose.onAllNodes(hasText(t.guideOnSite)).onFirst().performScrollTo().performClick()
        // The guide link opens the android / projects / new page in the language of the texts.
        assertEquals(listOf(t.language.guideUrl("android", "projects", "new")), platform.opened)
        click(t.introReplay)
        // Replaying the intro leaves settings: the node tagged settings is gone and the intro is
        // visible.
        compose.onNodeWithTag("settings").assertDoesNotExist()
        assertTrue(model.onboarding.introVisible)

        model.onboarding.introDone()
        compose.onNodeWithText(t.settings).performClick()
        // The FAQ row is found by its literal id, faq.
        compose.onNodeWithTag("settings.category.faq").performScrollTo().performClick()
        compose.onNodeWithText(t.faqServerA).assertExists()
    }

    @Test
    fun troubleshootingClearsTheCacheAndDeletesTheServerCopies() {
        val platform = ServedPlatform()
        val model = app(platform)
        // The sample project's serverID, read from its config, names the only path TestApi serves.
        val id = ProjectConfig.load(model.createSample().dir).serverID
        model.reload()
        TestApi(mapOf("/v1/projects/$id" to "{}")).use { api ->
            model.settings.changeDevServer(api.base)
            model.settings.changeDevToken("dev-token")
            // A stale PDF is written into the cache before the page opens.
            File(platform.cacheRoot, "pdf/old.pdf").apply { parentFile.mkdirs(); writeText("x") }
            val t = open(model, SettingsCategory.TROUBLESHOOTING)
            click(t.troubleClearCache)
            waitFor(t.troubleDone)
            assertFalse(File(platform.cacheRoot, "pdf/old.pdf").exists())
            click(t.troubleDeleteServer)
            // Waits for the delete request; the only call recorded is for this project's path.
            compose.waitUntil(10_000) { api.calls.isNotEmpty() }
            assertEquals(listOf("/v1/projects/$id"), api.calls.toList())
        }
    }

    @Test
    fun aboutPageShowsTheVersionKeepsTheWorkingCopySettingAndTakesADeveloperServer() {
        val model = app()
        val t = open(model, SettingsCategory.ABOUT)
        compose.onNodeWithText(model.platform.client.version).assertExists()
        // One flip turns the working-copy setting off, so it started on.
        switch(t.keepCopy)
        assertFalse(model.settings.keepWorkingCopy)
        field(t.devServer).performTextInput("http://127.0.0.1:9")
        field(t.token).performTextInput("dev-token")
        waitFor(t.usingDev("http://127.0.0.1:9"))
        assertTrue(model.settings.usesDevServer)
    }
}
