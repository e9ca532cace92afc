package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts

// Shows an import failure as the dialog's problem text.
class GitImportFailure(
    private val t: Texts,
    private val remote: GitRemote,
    private val problem: MutableState<String?>,
) {
    /**
     * Overwrites any earlier problem text. t.importFailed is the fallback text given to gitError
     * with the remote's host.
     */
    suspend operator fun invoke(e: Throwable) {
        problem.value = t.gitError(e, remote.host, t.importFailed)
    }
}
