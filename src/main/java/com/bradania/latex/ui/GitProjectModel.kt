package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitRepository
import com.bradania.latex.core.GitSync

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Git connection of the project in [dir]. */
class GitProjectModel(private val dir: File) {
    var repository: GitRepository? by mutableStateOf(null)
        private set
    var remote: GitRemote? by mutableStateOf(null)
        private set
    var preview: GitSync.Preview? by mutableStateOf(null)
        private set
    var working by mutableStateOf(false)
        private set
    /** Conflicts waiting for the user's answer; null when none are pending. */
    var conflicts by mutableStateOf<List<GitConflict>?>(null)
        private set
    private var answering: CompletableDeferred<Map<String, ByteArray>>? = null

    init {
        // A folder without a readable repository leaves this null instead of failing construction.
        repository = runCatching { GitAccountsModel.backend.open(dir) }.getOrNull()
        // An unreadable remote URL leaves remote null, which counts as not connected.
        remote = runCatching { repository?.remoteURL() }.getOrNull()?.let(GitRemote::parse)
    }

    val isConnected: Boolean get() = remote != null

    /** The account that matches this remote's server and the repository's chosen account. */
    fun account(accounts: GitAccountsModel): GitAccount? {
        val remote = remote ?: return null
        val chosen = runCatching { repository?.setting("bradania.account") }.getOrNull()
        return GitAccount.matching(remote.server, chosen, accounts.accounts)
    }

    /** Recompute the preview: what is changed that commit/sync would carry. */
    suspend fun refresh(managedBib: String?) {
        val repository = repository ?: return
        preview = withContext(Dispatchers.IO) {
            GitSync(repository, FolderWorkingTree(dir), managedBib).preview()
        }
    }

    /** Connect the project to [remote] using [account]. */
    suspend fun connect(remote: GitRemote, account: GitAccount) {
        repository = withContext(Dispatchers.IO) {
            GitSync.connect(dir, remote.url, account.id, GitAccountsModel.backend)
        }
        // Set only after connect returns; if it throws, the old state stays.
        this.remote = remote
    }

    /**
     * Run a sync on the IO dispatcher, then refresh the preview. Throws
     * [GitError.NotFound] without a repository. Conflicts wait in
     * [conflicts] until [answer].
     */
    suspend fun sync(
        message: String,
        account: GitAccount,
        auth: GitAuth,
        addGitignore: Boolean,
        managedBib: String?,
    ): GitSync.Report {
        val repository = repository ?: throw GitError.NotFound()
        working = true
        try {
            val report = withContext(Dispatchers.IO) {
                GitSync(repository, FolderWorkingTree(dir), managedBib)
                    .run(message, account.signature, auth, addGitignore, ::ask)
            }
            // A failed refresh is ignored so that a finished sync still returns its report.
            runCatching { refresh(managedBib) }
            return report
        } finally {
            // Reset even when the sync throws, so the busy state cannot stick.
            working = false
        }
    }

    /** Resolve the pending conflicts with the given answers. */
    fun answer(answers: Map<String, ByteArray>) {
        // Clearing answering after completing means a second answer does nothing.
        conflicts = null
        answering?.complete(answers)
        answering = null
    }

    private suspend fun ask(pending: List<GitConflict>): Map<String, ByteArray> {
        val answers = CompletableDeferred<Map<String, ByteArray>>()
        // The deferred is stored before the conflicts are published, so an answer given as soon as
        // the prompt appears always finds it.
        answering = answers
        conflicts = pending
        return answers.await()
    }
}
