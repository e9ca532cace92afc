/*
 * Runs both ends of the phone-to-computer link in one process. A ComputerHost with its own
 * PairedDevices answers over a local HttpServer, and DeskPlatform lets the phone's AppModel find
 * that server and scan a chosen pairing offer. Through the AI settings page, the test pairs by
 * six-digit code, unpairs, and pairs again from a QR offer. It then sends an error fix and a
 * formula image over the paired route. Pairing needs an open window on the host each time, so the
 * steps must run in this order.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.PairedDevices
import com.bradania.latex.core.Project
import com.bradania.latex.core.SettingsCategory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComputerTest {
    private val compose = createComposeRule()
    /**
     * A plain field: it takes effect only through the rule chain.
     */
    private val tmp = TemporaryFolder()

    /**
     * tmp is outermost, so its folders exist before the compose rules start and are removed after
     * they finish.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(composeActivityDeclared()).around(compose)

    /** A platform that finds the one computer at [base] on the network and scans [offer] from its QR code. */
    private class DeskPlatform(root: File, val service: String, val base: String, var offer: ComputerOffer?) :
        Platform by TestPlatform(root) {
        override val computerFinder = object : ComputerFinder {
            // Reports the one service name as soon as browsing starts, and returns a closeable
            // that does nothing.
            override fun browse(onChange: (names: List<String>) -> Unit): AutoCloseable = AutoCloseable {}.also { onChange(listOf(service)) }
            // Resolves only the known service name to base; any other name gives null.
            override suspend fun resolve(serviceName: String) = base.takeIf { serviceName == service }
        }

        @Composable
        override fun rememberPairingScanner(onScanned: (PairingScan) -> Unit): (() -> Unit)? =
            { onScanned(offer?.let(PairingScan::Found) ?: PairingScan.Cancelled) }

        @Composable
        override fun rememberFolderPicker(onPicked: (File) -> Unit): (() -> Unit)? = null

        @Composable
        override fun rememberZipPicker(onPicked: (String, ByteArray) -> Unit): () -> Unit = {}
    }

    @Test
    fun pairsByCodeUnpairsPairsByQrAndAsksTheComputerForAFixAndAFormula() {
        // The computer: the host side of the door on this machine, answering fixes with its own engine's text.
        val devices = PairedDevices(TestPlatform(tmp.newFolder("desk")).secrets)
        val fix = """{"explanation":"Close the brace."}"""
        // The host's answer function picks by service: the fix service gets the encoded fix text,
        // the math capability gets one candidate, and anything else gets null.
        val host = ComputerHost(devices, { "Desk" }, { service, _, _ ->
            when (service) {
                FixHostJob.SERVICE -> FixHostJob.encode(FixHostJob.Response(text = fix, via = "desk model"))
                MathHostJob.CAPABILITY -> MathHostJob.encode(MathHostJob.Response(candidates = listOf("\\(x^2\\)")))
                else -> null
            }
        })
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val reply = runBlocking { host.handle(exchange.requestMethod, exchange.requestURI.path, exchange.requestBody.readBytes()) }
                val body = reply.body.toString().toByteArray()
                exchange.sendResponseHeaders(reply.status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val name = ComputerProtocol.serviceName("Desk")
        val platform = DeskPlatform(tmp.newFolder("phone"), name, ComputerProtocol.baseUrl("127.0.0.1", server.address.port), null)
        val model = AppModel(platform, checkUpdates = false)
        val link = model.ai.computer!!
        val t = model.texts
        compose.setContent { LatexLocals(t) { SettingsDialog(model, initialCategory = SettingsCategory.AI) {} } }
        compose.onNodeWithText(t.aiThisDevice).performClick()
        compose.onNodeWithText(t.aiOwnComputer).performClick()

        // Found on the network; a wrong code is refused, the six digits the computer shows are taken.
        devices.openWindow()
        val code = devices.showDigits()!!.code
        compose.onAllNodesWithText(t.computerPair).onFirst().performClick()
        compose.onNodeWithText("Desk").performClick()
        // The wrong code always differs from the real one: if the shown code is 111111 the test
        // types 222222, and otherwise it types 111111.
        compose.onNode(hasSetTextAction()).performTextInput(if (code == "111111") "222222" else "111111")
        compose.onNodeWithText(t.computerPairButton).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t.computerCodeWrong).fetchSemanticsNodes().isNotEmpty() }
        // The wrong code is replaced, not appended, so the field holds exactly the six shown
        // digits.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText(t.computerPairButton).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t.computerUnpair).fetchSemanticsNodes().isNotEmpty() }
        // The host lists exactly one device, and it is the id the phone stored for its pairing.
        assertEquals(listOf(link.pairing!!.deviceId), devices.all().map { it.id })

        compose.onNodeWithText(t.computerUnpair).performClick()
        // Unpairing clears the phone's pairing right away, with no wait.
        assertNull(link.pairing)

        // From the QR code: the offer's key opens the introduction, no digits needed.
        val window = devices.openWindow()
        // The offer carries the window's key, service name, port and host list, so the scan can
        // pair without digits.
        platform.offer = ComputerOffer(window.offerKey, name, server.address.port, listOf("127.0.0.1"))
        compose.onAllNodesWithText(t.computerPair).onFirst().performClick()
        compose.onNodeWithText(t.computerScan).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t.computerUnpair).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Desk", link.pairing!!.computerName)

        // An error's fix asked of the paired computer.
        val route = (model.ai.router.route(AITask.FIX) as AIRouting.Ready).route
        val dir = tmp.newFolder("paper").apply { resolve("main.tex").writeText("\\section{A\n") }
        val session = ProjectSession(Project(dir), tmp.newFolder("cache"), CoroutineScope(Dispatchers.IO), t, HistoryStore(tmp.newFolder("h")))
        val fixes = AIFixModel(model.ai, session, CoroutineScope(Dispatchers.IO))
        val issue = CompileIssue("main.tex", 1, "Runaway argument?")
        fixes.ask(issue, route, t)
        // Waits until the entry leaves Asking; a missing entry also ends the wait, and then
        // getValue throws.
        compose.waitUntil(10_000) { fixes.entries[issue]?.phase !is AIFixModel.Phase.Asking }
        val entry = fixes.entries.getValue(issue)
        assertEquals("Close the brace.", (entry.phase as AIFixModel.Phase.Answered).suggestion.explanation)
        // via joins the route's label with the model name the host reported: "own computer label ·
        // desk model".
        assertEquals("${t.aiOwnComputer} · desk model", entry.via)

        // A formula read by the paired computer.
        val picture = MathInput(MathInput.Kind.IMAGE, GrayImage(8, 8, ByteArray(64) { -1 }))
        // The host answers \(x^2\) and the recognizer returns x^2, so the \( \) delimiters are
        // removed on the phone's side.
        assertEquals(listOf("x^2"), runBlocking { model.math.recognizer(MathEngine.COMPUTER)!!.recognize(picture) })
        server.stop(0)
    }
}
