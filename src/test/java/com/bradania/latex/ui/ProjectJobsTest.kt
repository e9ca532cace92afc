/*
 * Drives the project screen of an AppModel against one HttpServer on a free loopback port. The
 * server answers token, entitlement, manifest, compile, PDF, SyncTeX and chat-completion requests,
 * and records each request's method and last path segment in calls. A test first sets compileReply
 * or aiReply as it needs, then calls open(). open() signs in through ServedPlatform, swaps in a
 * one-page PDF reader and a spell checker that flags two fixed words, creates the project and sets
 * the screen as content. Tests then tap by label and check the editor field, the files on disk,
 * the saved config or the recorded calls.
 */
package com.bradania.latex.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.ErrorGuide
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The project screen's jobs against one account, compile and own-key AI server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ProjectJobsTest {
    private val compose = createComposeRule()

    /**
     * The outer rule registers ComponentActivity before the compose rule launches it; in the
     * reverse order the launch would find no declared activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Holds the body of the most recent compile request, so a test can check which main file and
     * compiler were sent.
     */
    private var compiled = ""
    /**
     * A successful compile naming the PDF and SyncTeX outputs. Failure tests replace it before
     * open(), and it is read again on every compile request.
     */
    private var compileReply = """{"status":"success","pdf_sha256":"a","outputs":{"pdf":"o.pdf","synctex":"o.synctex.gz"}}"""
    private var aiReply = ""
    /**
     * Gzipped SyncTeX data served for any path ending in .synctex.gz.
     */
    private val synctex = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use {
            it.write("SyncTeX Version:1\nInput:1:/project/main.tex\nOutput:pdf\nMagnification:1000\nUnit:1\nContent:\n{1\n[1,1:0,0:39000000,55000000,0\n(1,3:4718592,6553600:26214400,655360,131072\n)\n]\n}1\nPostamble:\n".toByteArray())
        }
    }.toByteArray()
    /**
     * Port 0 lets the system pick a free port, so parallel runs do not collide.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The body is read before replying. Only the compile branch keeps it.
            val body = exchange.requestBody.readBytes().decodeToString()
            // Only the last path segment is kept, so "/x/y/compile" is recorded as "POST compile".
            calls += "${exchange.requestMethod} ${path.substringAfterLast('/')}"
            // Each branch yields a string, except the SyncTeX branch, which yields null and falls
            // through ?: to the gzipped bytes. Any other path, including the uploads and o.pdf,
            // gets "{}".
            val reply = when {
                // The token lists this same server as the compile server, so the later manifest,
                // upload and compile requests come back here.
                path == "/api/latex/token" -> """{"token":"t","plan":"pro","expiresAt":"2999-01-01T00:00:00Z","servers":["$base"]}"""
                path == "/api/entitlement" -> """{"userId":"u1","pro":{"owned":true}}"""
                // Reporting main.tex as missing makes the client upload it, which is the "POST
                // files" call.
                path.endsWith("/manifest") -> """{"missing":["main.tex"]}"""
                path.endsWith("/compile") -> compileReply.also { compiled = body }
                path.endsWith("/chat/completions") -> aiReply
                path.endsWith(".synctex.gz") -> null
                else -> "{}"
            }?.toByteArray() ?: synctex
            // The status is always 200, and the length is the exact byte count of the reply.
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    /**
     * base is read inside the handler only while a request is served, after construction has
     * finished, even though it is declared after server.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private val main = "\\documentclass{article}\n\\begin{document}\nHello wrold.\n\\section{Method}\\label{sec:method}\n\\end{document}\n"
    /**
     * Set by open(); reading it before open() throws.
     */
    private lateinit var model: AppModel
    private lateinit var project: Project
    /**
     * A getter, so it always reads the current model's texts.
     */
    private val t get() = model.texts

    /** Opens a signed-in project screen whose PDFs open as one blank page. */
    private fun open(vararg more: Pair<String, String>) {
        val served = ServedPlatform(base, BradaniaSession("rct_test", "u1", "a@example.com"))
        // Delegates every Platform member to served except the PDF reader and the spell checker.
        model = AppModel(object : Platform by served {
            override fun openPdf(file: File) = object : PdfDocument {
                override val pageCount = 1
                override fun pageSize(index: Int) = 595f to 842f
                // The bitmap height keeps the 595:842 page ratio. For example, a width of 1190
                // gives 1190 * 842 / 595 = 1684.
                override suspend fun render(index: Int, widthPx: Int) = Bitmap.createBitmap(widthPx, widthPx * 842 / 595, Bitmap.Config.ARGB_8888).asImageBitmap()
                override fun close() {}
            }
            override val spellChecker = object : SpellChecker {
                // Only "wrold" and "Method" are reported, so the tests get one word with a
                // suggestion and one without.
                override suspend fun misspelled(words: Set<String>, language: String) = words.filter { it == "wrold" || it == "Method" }.toSet()
                // Returns ["world"] for "wrold" and an empty list for every other word.
                override suspend fun suggestions(word: String, language: String) = listOf("world").filter { word == "wrold" }
            }
        }, checkUpdates = false)
        // Entries in more are added to main.tex; one named main.tex would replace main.
        project = model.library.create("Paper", (mapOf("main.tex" to main) + more).mapValues { it.value.toByteArray() }, "main.tex")
        // compileOnOpen = false keeps calls empty until a test taps compile.
        compose.setContent { LatexLocals(t) { ProjectScreen(model, project, compileOnOpen = false) {} } }
    }

    /**
     * Invokes the click semantics action on the first node with that exact text, rather than
     * sending a touch.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches a substring and gives up with a timeout after 10 seconds.
     */
    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode requires exactly one editable field on screen, the source editor.
     */
    private val editor: SemanticsNodeInteraction get() = compose.onNode(hasSetTextAction())
    private fun editorText() = editor.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun caret() = editor.fetchSemanticsNode().config[SemanticsProperties.TextSelectionRange].start

    @Test
    fun aFileOpensAndBecomesTheMainFileCompiledWithTheChosenEngine() {
        open("chapter.tex" to "\\chapter{One}\n")
        tap(t.paneFiles)
        tap("chapter.tex")
        assertEquals("\\chapter{One}\n", editorText())
        // The source is coloured.
        assertTrue(editor.fetchSemanticsNode().config[SemanticsProperties.EditableText].spanStyles.isNotEmpty())
        tap(t.paneFiles)
        tap(t.makeMain("chapter.tex".ltr()))
        tap(t.paneEditor)
        tap(t.compiler)
        tap("XeLaTeX")
        // The choice is already written to the project config when the engine is picked, before
        // any compile.
        assertEquals("chapter.tex" to "xelatex", ProjectConfig.read(project.dir)!!.let { it.main to it.compiler })
        tap(t.compile)
        compose.waitUntil(10_000) { compiled.isNotEmpty() }
        // The body is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(compiled, compiled.contains("\"main\":\"chapter.tex\"") && compiled.contains("\"compiler\":\"xelatex\""))
    }

    @Test
    fun aCompileFetchesATokenShipsTheFilesAndShowsThePdf() {
        open()
        tap(t.compile)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(t.pageN(1)).fetchSemanticsNodes().isNotEmpty() }
        // The exact order: a token, the manifest, the upload of the reported missing file, the
        // compile, then the two outputs.
        assertEquals(listOf("POST token", "POST manifest", "POST files", "POST compile", "GET o.pdf", "GET o.synctex.gz"), calls)
    }

    @Test
    fun anErrorExplainsItselfAndJumpsToItsLine() {
        compileReply = """{"status":"failure","errors":[{"file":"main.tex","line":3,"message":"Undefined control sequence."}]}"""
        open()
        tap(t.compile)
        await(t.errorsN(1))
        tap(t.errorsN(1))
        await(ErrorGuide.explain("Undefined control sequence.", t.language)!!.what)
        tap("Undefined control sequence.".ltr())
        assertEquals(main.indexOf("Hello"), caret())
    }

    @Test
    fun anOwnKeyFixIsAppliedUndoneAndCompiled() {
        compileReply = """{"status":"failure","errors":[{"file":"main.tex","line":3,"message":"Undefined control sequence."}]}"""
        aiReply = """{"choices":[{"message":{"content":"{\"explanation\":\"A typo.\",\"patch\":{\"file\":\"main.tex\",\"startLine\":3,\"endLine\":3,\"replacement\":\"Hello world.\"}}"}}]}"""
        open()
        // Fetches the entitlement, which reports pro as owned.
        runBlocking { model.account.refresh() }
        model.ai.settings.apply {
            engine = AIEngine.OWN_KEY
            providerId = OwnKeyProvider.CUSTOM.id
            setTypedUrl("$base/v1", OwnKeyProvider.CUSTOM)
            setModel("m", OwnKeyProvider.CUSTOM)
        }
        // !! throws if the settings above did not yield an endpoint.
        model.ai.router.let { it.recordConsent(it.configuredEndpoint!!) }
        model.ai.changed()
        tap(t.compile)
        await(t.errorsN(1))
        tap(t.errorsN(1))
        tap("✦ ${t.aiAsk}")
        await("A typo.")
        tap(t.aiApply)
        assertTrue(editorText().contains("Hello world."))
        tap(t.aiUndo)
        assertTrue(editorText().contains("Hello wrold."))
        tap(t.aiApplyCompile)
        // The second compile comes from apply-and-compile; the first came from the compile button.
        compose.waitUntil(10_000) { calls.count { it == "POST compile" } == 2 }
        assertTrue(File(project.dir, "main.tex").readText().contains("Hello world."))
    }

    @Test
    fun syncTeXGoesFromTheLineToThePageAndBack() {
        open()
        tap(t.compile)
        await(t.showLineInPdf)
        tap(t.paneEditor)
        tap(t.showLineInPdf)
        // The pane opens the PDF off the main thread, which the rule's idling doesn't wait for.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(t.pageN(1)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(t.pageN(1)).performTouchInput { click(Offset(10f, 10f)) }
        compose.waitForIdle()
        assertEquals(main.indexOf("Hello"), caret())
    }

    @Test
    fun theOutlineAndTheSearchReachTheirPlaces() {
        open("chapter.tex" to "Hello again.\n")
        tap(t.paneFiles)
        tap(t.paneOutline)
        tap("Method")
        // The outline entry "Method" moves the caret to the start of its \section command.
        assertEquals(main.indexOf("\\section"), caret())
        tap(t.paneFiles)
        tap(t.paneSearch)
        compose.onNode(hasText(t.searchField) and hasSetTextAction()).performTextInput("Hello")
        compose.onNode(hasText(t.replace) and hasSetTextAction()).performTextInput("Bye")
        // Two matches: one in main.tex and one in chapter.tex.
        await(t.searchMatches(2))
        tap(t.replaceAll)
        // The confirmation dialog also has a replaceAll button; the dialog-ancestor matcher tells
        // it apart from the pane's button.
        compose.onNode(hasText(t.replaceAll) and hasClickAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        await(t.replacedN(2))
        assertEquals("Bye again.\n", File(project.dir, "chapter.tex").readText())
    }

    @Test
    fun aCompletionAndASpellingFixAreTakenFromTheirStrips() {
        open()
        // Places the caret just before \end{document}.
        editor.performTextInputSelection(TextRange(main.indexOf("\\end")))
        editor.performTextInput("\\ref{sec:m")
        tap("sec:method")
        assertTrue(editorText().contains("\\ref{sec:method}"))
        // The offset of 2 puts the caret inside "wrold", which brings up its suggestion strip.
        editor.performTextInputSelection(TextRange(main.indexOf("wrold") + 2))
        await("world")
        tap("world")
        assertTrue(editorText().contains("Hello world."))
        // A word with no suggestions says so.
        editor.performTextInputSelection(TextRange(main.indexOf("Method") + 2))
        await(t.spellNoSuggestions)
    }
}
