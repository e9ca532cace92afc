/*
 * Drives ProjectScreen on a ComponentActivity to exercise the math preview, reading math from a
 * picture, restoring a version, connecting a git remote, and citing papers from a catalogue
 * folder. Models are built on ServedPlatform or TestPlatform, and some talk to a TestApi that
 * answers the entitlement and chat-completion paths. Each test opens one project through
 * AppModel.open(). Because edits reach disk only through the autosave, Project.waitFor steps the
 * compose clock and polls the file. WebViews are found by walking the activity's view tree, since
 * they sit outside the compose semantics tree.
 */
package com.bradania.latex.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import com.bradania.family.Catalogue
import com.bradania.family.InboxItem
import com.bradania.family.Paper
import com.bradania.latex.android.KatexRenderer
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.FolderFamilyFiles
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.Project
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The project screen's writing tools: math preview, math from a picture, file history and references. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectToolsTest {
    /**
     * The Android rule exposes compose.activity, whose decor view webViews walks.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(composeActivityDeclared()).around(compose)

    private val main = "\\documentclass{article}\n\\begin{document}\nSee \$x^2 + 1\$ here.\n\\end{document}\n"
    /**
     * Marks pro as owned when the account is refreshed against a TestApi.
     */
    private val paid = "/api/entitlement" to """{"userId":"u1","pro":{"owned":true}}"""
    private val session = BradaniaSession("t", "u1", "a@example.org")

    /**
     * Waits for idle before returning, so the first frame exists before a test taps.
     */
    private fun AppModel.open(): Project {
        val project = library.create("Paper", mapOf("main.tex" to main.toByteArray()), "main.tex")
        compose.setContent { LatexLocals(texts) { ProjectScreen(this, project, compileOnOpen = false) {} } }
        compose.waitForIdle()
        return project
    }

    private fun caret(at: Int) = compose.onAllNodes(hasSetTextAction()).onFirst().performTextInputSelection(TextRange(at))
    /**
     * onNodeWithText fails unless exactly one node has that text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, letting the autosave's second pass, until [name] holds [text] on disk. */
    private fun Project.waitFor(name: String, text: String) {
        // Fifty rounds, each moving the compose clock 1.1 seconds and sleeping 100 ms of real
        // time. A missing file reads as empty, so it keeps waiting.
        repeat(50) {
            compose.waitForIdle()
            compose.mainClock.advanceTimeBy(1_100)
            if (File(dir, name).takeIf { it.isFile }?.readText().orEmpty().contains(text)) return
            // Real sleep gives background writes time to land, which the virtual clock cannot
            // advance.
            Thread.sleep(100)
        }
        throw AssertionError("$name lacks $text")
    }

    /**
     * A depth-first walk that collects every WebView below the given view.
     */
    private fun webViews(view: View = compose.activity.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theFormulaAtTheCaretGoesToKatexUntilThePreviewIsTurnedOff() {
        val model = AppModel(object : Platform by ServedPlatform() { override val mathRenderer = KatexRenderer }, checkUpdates = false)
        model.open()
        // No WebView exists while the caret is outside a formula.
        assertTrue(webViews().isEmpty())
        // The offset of 1 puts the caret just after "x", inside $x^2 + 1$.
        caret(main.indexOf("x^2") + 1)
        compose.waitForIdle()
        // single() fails if there are zero or several WebViews.
        val page = shadowOf(webViews().single()).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/katex/", page.baseUrl)
        // The formula text between the dollar signs is what reaches the render call.
        assertTrue(page.data, page.data.contains("katex.render(\"x^2 + 1\""))
        compose.onNodeWithText(model.texts.mathPreview).performScrollTo().performClick()
        compose.waitForIdle()
        // Turning the preview off removes its WebView.
        assertTrue(webViews().isEmpty())
    }

    @Test
    fun aPictureReadByTheOwnKeyIsInsertedInline() {
        val reply = """{"choices":[{"message":{"content":"\\frac{a}{b}"},"finish_reason":"stop"}]}"""
        TestApi(mapOf(paid, "/v1/chat/completions" to reply)).use { api ->
            val platform = object : Platform by ServedPlatform(api.base, session) {
                @Composable
                override fun rememberMathPictures(onPicked: (ImageBitmap?) -> Unit) =
                    listOf(MathPictureSource(MathPictureSource.Kind.PHOTOS) { onPicked(ImageBitmap(64, 32)) })
            }
            val model = AppModel(platform, checkUpdates = false)
            runBlocking { model.account.refresh() }
            model.ai.settings.apply {
                providerId = OwnKeyProvider.CUSTOM.id
                setTypedUrl("${api.base}/v1", OwnKeyProvider.CUSTOM)
                setModel("vision", OwnKeyProvider.CUSTOM)
                engine = AIEngine.OWN_KEY
            }
            // !! throws if the settings above yielded no endpoint.
            model.ai.router.let { it.recordConsent(it.configuredEndpoint!!) }
            model.ai.changed()
            val t = model.texts
            val project = model.open()
            // Puts the caret right after the closing $ of the formula.
            caret(main.indexOf(" here"))
            click(t.mathRead)
            click(t.fromPhotos)
            compose.onNodeWithText(t.mathReadButton).performScrollTo().performClick()
            waitFor("\\frac{a}{b}")
            assertTrue(api.calls.contains("/v1/chat/completions"))
            // The on-device engine, tried next, first needs its model.
            compose.onNodeWithText(t.mathAnother).performScrollTo().performClick()
            click(t.aiThisDevice)
            // The on-device engine has no model yet, so the prompt shows the model's size in
            // megabytes.
            waitFor(t.mathModelNeeded(megabytes(model.math.pin.bytes, t)))
            click(t.insert)
            // Insert wraps the earlier \frac{a}{b} result in $...$ and writes it into main.tex.
            project.waitFor("main.tex", "\$\\frac{a}{b}\$")
        }
    }

    @Test
    fun theOpenedVersionIsRestoredOverAnEdit() {
        TestApi(mapOf(paid)).use { api ->
            val model = AppModel(ServedPlatform(api.base, session), checkUpdates = false)
            runBlocking { model.account.refresh() }
            val t = model.texts
            val project = model.open()
            // Replaces the whole source, so the first saved version differs from main.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("second line\n")
            project.waitFor("main.tex", "second line")
            click(t.historyTitle)
            waitFor(t.historyOpened)
            click(t.historyOpened)
            waitFor("x^2 + 1")
            click(t.restoreVersion)
            compose.onAllNodesWithText(t.restoreVersion).onLast().performClick()
            // The file must again contain main in full.
            project.waitFor("main.tex", main)
        }
    }

    @Test
    fun theSyncDialogConnectsATypedRemoteAndNamesAnUnreachableServer() {
        val model = AppModel(ServedPlatform(), checkUpdates = false)
        model.git.save(GitAccount.create(GitHost.OTHER, server = "localhost", name = "Local"), "token")
        val t = model.texts
        val project = model.open()
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connect attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        click(t.gitSync)
        compose.onNode(hasSetTextAction() and hasText(t.gitServer)).performTextReplacement("https://localhost:$port/paper.git")
        click(t.gitConnect)
        waitFor(t.gitOffline)
        // The typed remote is stored in the project even though the server could not be reached.
        assertEquals("https://localhost:$port/paper.git", GitProjectModel(project.dir).remote?.url)
    }

    @Test
    fun aPaperIsCitedLinkedCheckedAndAFormulaReceived() {
        val root = Files.createTempDirectory("refs-test").toFile()
        val files = FolderFamilyFiles(File(root, "family"))
        // The retraction notice is what the title check reports later.
        val paper = Paper(
            id = "p1", citeKey = "smith2020", bibtex = "@article{smith2020, title={Old results}}",
            title = "Old results", authors = listOf("Smith"), highlights = emptyList(),
            notices = listOf(Paper.Notice(Paper.Notice.Kind.RETRACTION)),
        )
        val collection = Catalogue.Collection("personal", "c1", "Reading list", papers = listOf("p1"))
        // The catalogue and its "Reading list" collection are written where the references pane
        // reads them.
        files.write("library-read.json", Catalogue("read", Instant.EPOCH, listOf(paper), listOf(collection)).encode())
        // The development server stands in for a paid plan, as the model's own rule allows.
        val model = AppModel(TestPlatform(root, files), devOverride = "http://localhost:1" to "token", checkUpdates = false)
        val t = model.texts
        val project = model.open()
        // References stay unavailable until the model reports them enabled.
        compose.waitUntil(10_000) { model.bradania.enabled }

        // Connect the collection to bradania.bib and take the offered \bibliography line.
        click(t.refsCite)
        click(t.refsConnect)
        click("Reading list")
        click(t.refsConnectButton)
        click(t.refsAdd)
        project.waitFor("main.tex", "\\bibliography{bradania}")
        // Cite the paper: its entry lands in the managed .bib.
        compose.onAllNodesWithText(t.refsCite).onLast().performClick()
        waitFor("Old results")
        compose.onAllNodesWithText(t.refsCite).onLast().performClick()
        project.waitFor("main.tex", "\\cite{smith2020}")
        project.waitFor("bradania.bib", "@article{smith2020")
        click(t.refsCheckTitle)
        // The check names the retracted paper by title and cite key.
        waitFor(t.refsFindingRetracted("Old results", "smith2020"))

        val inbox = InboxItem("i1", Instant.EPOCH, InboxItem.Kind.FORMULA, paper, latex = "E = mc^2")
        // A formula item dropped into the inbox folder.
        File(files.inboxDir.apply { mkdirs() }, "i1.json").writeText(inbox.encode())
        model.bradania.inboxArrived()
        project.waitFor("main.tex", "E = mc^2")
        // After insertion the item is gone from the inbox.
        assertTrue(files.inbox().isEmpty())
    }
}
