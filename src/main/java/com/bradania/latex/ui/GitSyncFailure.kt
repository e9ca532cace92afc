package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts

// Shows a sync failure as the dialog's problem text.
class GitSyncFailure(
    private val t: Texts,
    private val remote: GitRemote,
    private val problem: MutableState<String>,
) {
    /**
     * Overwrites any earlier problem text. t.gitSyncFailed is the fallback text given to gitError
     * with the remote's host.
     */
    suspend operator fun invoke(e: Exception) {
        problem.value = t.gitError(e, remote.host, t.gitSyncFailed)
    }
}
