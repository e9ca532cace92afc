/*
 * Reads the commit message and gitignore choice from dialog state and writes the outcome into done
 * only after every step succeeds. Any exception from connect, save or sync propagates to the
 * caller and leaves done unchanged.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditProject

// Connects if needed, saves, syncs with the remote and reports the result.
class GitSyncAction(
    private val git: GitProjectModel,
    private val remote: GitRemote,
    private val account: GitAccount,
    private val session: ProjectSession,
    private val shared: CoeditProject?,
    private val model: AppModel,
    private val managedBib: String?,
    private val t: Texts,
    private val message: MutableState<String>,
    private val addGitignore: MutableState<Boolean>,
    private val done: MutableState<String>,
) {
    suspend operator fun invoke() {
        if (!git.isConnected) git.connect(remote, account)
        session.save()
        shared?.willSyncGit()
        // A blank message falls back to the preview's message, then to "Update"; for example, "  "
        // with no preview gives "Update".
        val chosen = message.value.ifBlank { git.preview?.message ?: "Update" }
        // Missing credentials throw Authentication before any sync starts; the gitignore is added
        // only if the preview offers it and the box is ticked, and a null preview counts as not
        // offered.
        val report = git.sync(
            message = chosen,
            account = account,
            auth = model.git.auth(account) ?: throw GitError.Authentication(),
            addGitignore = git.preview?.offersGitignore == true && addGitignore.value,
            managedBib = managedBib,
        )
        // Reload so the open session shows the files as the sync left them.
        session.reloadFromDisk()
        val sharedProject = shared
        if (sharedProject == null) {
            done.value = t.gitReport(report)
            return
        }
        // Rescan the shared project; a failure here does not stop the report.
        runCatching { sharedProject.scan() }
        done.value = t.gitReport(report)
    }
}
