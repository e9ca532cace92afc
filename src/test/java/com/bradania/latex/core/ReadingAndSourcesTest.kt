/*
 * Groups small checks on helpers that turn outside input into app data. They cover endpoint URLs
 * and replies of user-configured model services, and formulas pulled from a vision reply. They
 * also cover git remote addresses, labels and spell-check words in LaTeX source, and catalogue
 * search that folds accents. The last test installs a model whose manifest is verified against a
 * pinned digest.
 */
package com.bradania.latex.core

import com.bradania.family.Catalogue
import com.bradania.family.Paper
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Own-key endpoints, vision replies, git remotes, math in sources, catalogue search and the model download. */
class ReadingAndSourcesTest {
    @Test
    fun ownKeyEndpointsAndAnswers() {
        // A LAN host may speak plain http; a public one may not.
        assertEquals("http://192.168.1.4:11434/v1", OwnKeyProvider.normalizedBaseUrl("192.168.1.4:11434/v1/chat/completions/"))
        assertNull(OwnKeyProvider.normalizedBaseUrl("http://8.8.8.8/v1"))
        // Model ids come back sorted, whatever order the reply lists them in.
        assertEquals(listOf("a", "b"), OwnKeyClient.modelIds("""{"data":[{"id":"b"},{"id":"a"}]}""".toByteArray()))
        // Both replies have status 400. One with an error message counts as a rejection, and one
        // with a content_filter code counts as a refusal.
        assertTrue(OwnKeyClient.failure(400, """{"error":{"message":"unknown model"}}""".toByteArray()) is OwnKeyClient.Failure.Rejected)
        assertEquals(OwnKeyClient.Failure.Refused, OwnKeyClient.failure(400, """{"error":{"code":"content_filter"}}""".toByteArray()))
        val endpoint = OwnKeyEndpoint(OwnKeyProvider.Dialect.ANTHROPIC, "https://api.anthropic.com/v1/", "claude-sonnet-5-5", "k", "Anthropic")
        val (url, headers, _) = OwnKeyClient.completionRequest(endpoint, AIRequest("s", "u"))
        assertEquals("https://api.anthropic.com/v1/messages", url)
        assertTrue(headers["anthropic-version"]!!.isNotEmpty())
    }

    @Test
    fun visionRepliesBecomeFormulas() {
        val reply = "1. \\frac{a}{b}\n2) \$x^2\$\nHere is the formula you asked for\n```latex\n\\frac{a}{b}\n```"
        // The numbering and dollar signs are stripped and the prose line is dropped. The fenced
        // formula repeats the first one, so it is not listed twice.
        assertEquals(listOf("\\frac{a}{b}", "x^2"), VisionMath.candidates(reply))
    }

    @Test
    fun gitRemotesAndTheirNames() {
        val ssh = GitRemote.parse("git@github.com:me/paper.git")!!
        // An scp-style ssh address becomes an https URL on the same host. The repository name
        // without .git is offered as the name.
        assertEquals("https://github.com/me/paper.git" to "paper", ssh.url to ssh.suggestedName)
        val web = GitRemote.parse("https://www.overleaf.com/project/abc123")!!
        // A project page link on the web host maps to the git host's URL for the same project id.
        assertEquals("https://git.overleaf.com/abc123", web.url)
        assertEquals(GitHost.OVERLEAF, GitRemote.parse("https://git.overleaf.com/abc123")!!.host)
    }

    @Test
    fun mathInTheSourceForLabelsAndSpelling() {
        val text = "\\begin{document}\nSee \$velocty\$ here.\n\\begin{align}\na &= b \\label{eq:one}\n\\end{align}\n\\end{document}\n"
        val label = FileFacts("main.tex", text).labels.single()
        // The label's context is its equation row with the alignment ampersand removed.
        assertEquals(Triple("eq:one", OutlineItem.Kind.EQUATION, "a = b"), Triple(label.name, label.kind, label.context))
        // A label alone on its line names the row it stands in.
        val rows = "\\begin{align}\na &= b \\\\\n\\label{eq:two}\nc &= d\n\\end{align}\n"
        assertEquals("c = d", FileFacts("main.tex", rows).labels.single().context)
        val words = SpellCheck.words(text).map { it.of(text) }
        assertTrue("velocty" !in words && "See" in words)
        // Math in the title is no prose either.
        val titled = "\\title{On \$ocity\$}\n$text"
        assertTrue("ocity" !in SpellCheck.words(titled).map { it.of(titled) })
    }

    @Test
    fun catalogueSearchFoldsAccentsAndReadsNotices() {
        val paper = Paper(
            id = "p1", citeKey = "muller2020", bibtex = "", title = "Fluid flows", authors = listOf("Jörg Müller"),
            year = 2020, highlights = emptyList(), notices = listOf(Paper.Notice(Paper.Notice.Kind.RETRACTION)),
        )
        val snapshot = CatalogSnapshot(listOf(Catalogue("zotero", Instant.EPOCH, listOf(paper))))
        val found = snapshot.search("muller 2020", 10).single()
        // The reference joins the catalogue name, a personal part and the paper id. The retraction
        // notice marks the hit retracted, and the wrong year finds nothing.
        assertEquals("zotero:personal:p1", found.ref.toString())
        assertTrue(found.retracted)
        assertTrue(snapshot.search("muller 2021", 10).isEmpty())
    }

    @Test
    fun modelDownloadChecksDigestsInEitherCase() = runBlocking {
        val weights = "weights".toByteArray()
        // The manifest gives the weights digest in uppercase, while the pin holds the manifest's
        // own digest. Install still succeeds, so the digest comparison ignores letter case.
        val manifest = """{"format":1,"id":"m","runtime":"onnx","source":"s","licence":"l",
            "files":[{"path":"model.onnx","size":${weights.size},"sha256":"${ProjectSnapshot.sha256(weights).uppercase()}"}]}""".toByteArray()
        val root = Files.createTempDirectory("model").toFile()
        val fetch = object : MathModelFetching {
            // Serves the manifest whole and the weights by byte range, with both ends of the range
            // inclusive.
            override suspend fun data(url: String, range: LongRange?): ByteArray =
                if (url.endsWith("manifest.json")) manifest else weights.copyOfRange(range!!.first.toInt(), range.last.toInt() + 1)
        }
        val store = MathModelStore(root, MathModelPin("m", "onnx", ProjectSnapshot.sha256(manifest), 7), fetch)
        store.install { }
        assertEquals(File(root, "m"), store.getInstalled())
        root.deleteRecursively()
        Unit
    }
}
