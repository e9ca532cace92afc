/*
 * Runs git import and sync as the project dialogs do, against a bare repository on disk. Two
 * Device objects share one AppModel: each wraps a ProjectSession and a GitProjectModel, and sync()
 * runs a GitSyncAction. Device a creates and pushes the project, device b imports it, and edits
 * travel both ways. Then both change line two; b's sync waits on a conflict, which the test
 * answers with b's side.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Project
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.util.SystemReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Git import and sync as the project's dialogs run them, against a bare repository on disk. */
@RunWith(RobolectricTestRunner::class)
class GitProjectTest {
    private val root: File = Files.createTempDirectory("git-test").toFile()
    private val model = AppModel(TestPlatform(root), checkUpdates = false)
    private val account = GitAccount.create(GitHost.OTHER, server = "localhost", name = "Local")
    /**
     * The bare repository starts on master, and the remote points at its file URI.
     */
    private val remote = File(root, "remote.git").let { bare ->
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close()
        GitRemote(bare.toURI().toString(), GitHost.OTHER, "localhost", "remote")
    }

    private inner class Device(project: Project) {
        /**
         * The Unconfined scope runs launched work in the caller's thread. Both devices share one
         * cache folder and the model's history.
         */
        val session = ProjectSession(project, File(root, "cache"), CoroutineScope(Dispatchers.Unconfined), model.texts, model.history)
        val git = GitProjectModel(project.dir)
        val done = mutableStateOf("")

        /**
         * An optional edit is applied first, so the synced state includes it.
         */
        suspend fun sync(text: String? = null) {
            text?.let { session.edit(TextFieldValue(it)) }
            // done receives the action's closing message, which the test compares with the texts.
            GitSyncAction(git, remote, account, session, null, model, null, model.texts,
                mutableStateOf(""), mutableStateOf(false), done)()
        }
    }

    @Test
    fun importedProjectsSyncAndAConflictIsAnswered() = runBlocking {
        // A token is saved for the account before the first sync.
        model.git.save(account, "token")
        val a = Device(model.library.create("Paper", mapOf("main.tex" to "one\ntwo\nthree\n".toByteArray()), "main.tex"))
        a.sync()
        // The first sync's message is the one built from "0" and "1".
        assertEquals(model.texts.gitSynced("0", "1"), a.done.value)

        var imported: Project? = null
        // The import creates a new project from the remote and hands it to the callback, which
        // keeps it in imported.
        GitImportAction(model, remote, account, {}, { imported = it }, mutableStateOf("Copy"))()
        assertTrue(imported in model.projects)
        val b = Device(imported!!)
        // b starts from the text a pushed.
        assertEquals("one\ntwo\nthree\n", b.session.editor.text)

        a.sync("ONE\ntwo\nthree\n")
        b.sync()
        assertEquals("ONE\ntwo\nthree\n", b.session.editor.text)

        // Both change line two; this device's side is kept and sent.
        a.sync("ONE\nA\nthree\n")
        // b's sync runs on the IO dispatcher because it only finishes after the conflict is
        // answered, and the loop below must keep polling meanwhile.
        val syncing = async(Dispatchers.IO) { b.sync("ONE\nB\nthree\n") }
        while (b.git.conflicts == null) delay(20)
        val conflict = b.git.conflicts!!.single()
        assertEquals("main.tex", conflict.path)
        // Answering with ours keeps b's "B" line, and the sync then sends it.
        b.git.answer(mapOf(conflict.path to conflict.ours!!))
        syncing.await()
        // a syncs again, with no edit, and receives b's resolved line.
        a.sync()
        assertEquals("ONE\nB\nthree\n", a.session.editor.text)
        // JGit names its config when saving it fails, on its own thread, where a throw ends the app.
        assertEquals("read-only config", SystemReader.getInstance().jGitConfig.toString())
    }
}
