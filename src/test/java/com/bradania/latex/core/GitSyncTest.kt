/*
 * Drives two working folders through one bare repository in a temporary folder and checks what
 * each sync reports and what ends up on disk. Folder a is connected to the empty remote and pushes
 * first, and folder b is cloned afterwards. Every later step builds on the commits made before it,
 * so the steps must run in order. The sync helper runs GitSync inside runBlocking and passes a
 * resolver that answers conflicts with null unless told otherwise.
 */
package com.bradania.latex.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Two devices syncing one project through a bare repository on disk. */
class GitSyncTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val backend = JGitBackend()
    private val author = GitSignature("Ada", "ada@example.org")
    private val auth = GitAuth("ada", "token")

    /**
     * The resolver receives the conflicts of one run. Returning null cancels the run, and a map
     * from path to bytes supplies the merged contents. The default therefore cancels on any
     * conflict.
     */
    private fun sync(folder: File, repository: GitRepository, resolve: (List<GitConflict>) -> Map<String, ByteArray>? = { null }) =
        runBlocking { GitSync(repository, FolderWorkingTree(folder), null).run("work", author, auth, false) { resolve(it) } }

    private fun File.write(text: String) = resolve("main.tex").writeText(text)
    private fun File.text() = resolve("main.tex").readText()

    @Test
    fun cloneCommitMergeAndResolve() {
        val remote = temp.newFolder("remote.git")
        // A bare repository has no working tree, so both folders can push to it.
        Git.init().setBare(true).setInitialBranch("master").setDirectory(remote).call().close()
        val url = remote.toURI().toString()

        val a = temp.newFolder("a")
        val repoA = GitSync.connect(a, url, null, backend)
        a.write("one\ntwo\nthree\nfour\nfive\n")
        val first = sync(a, repoA)
        assertEquals(GitSync.Report.Outcome.SYNCED to listOf("main.tex"), first.outcome to first.sent)

        val b = File(temp.root, "b")
        val repoB = GitSync.clone(url, b, auth, null, backend)
        assertEquals("one\ntwo\nthree\nfour\nfive\n", b.text())
        b.write("ONE\ntwo\nthree\nfour\nfive\n")
        sync(b, repoB)

        // Changes to lines far apart merge without a question.
        a.write("one\ntwo\nthree\nfour\nFIVE\n")
        val merged = sync(a, repoA)
        assertEquals(listOf("main.tex") to 0, merged.received to merged.conflicts)
        assertEquals("ONE\ntwo\nthree\nfour\nFIVE\n", a.text())

        // Both change line three: cancelling leaves the tree alone, an answer is committed and sent.
        a.write("ONE\ntwo\nIII\nfour\nFIVE\n")
        sync(a, repoA)
        b.write("ONE\ntwo\n3\nfour\nfive\n")
        var asked: List<GitConflict> = emptyList()
        // The resolver keeps the conflicts it was shown before returning null, so the test can
        // inspect them after the cancelled run.
        assertEquals(GitSync.Report.Outcome.CANCELLED, sync(b, repoB) { asked = it; null }.outcome)
        assertEquals(1, asked.single().text?.conflicts)
        assertEquals("ONE\ntwo\n3\nfour\nfive\n", b.text())
        val resolved = sync(b, repoB) { mapOf("main.tex" to "ONE\ntwo\n3\nfour\nFIVE\n".toByteArray()) }
        assertEquals(1 to listOf("main.tex"), resolved.conflicts to resolved.received)

        // Folder a sees the resolved commit from b only on this sync. The sync right after it
        // finds nothing new and reports UP_TO_DATE.
        assertEquals(listOf("main.tex"), sync(a, repoA).received)
        assertEquals("ONE\ntwo\n3\nfour\nFIVE\n", a.text())
        assertEquals(GitSync.Report.Outcome.UP_TO_DATE, sync(a, repoA).outcome)
    }
}
