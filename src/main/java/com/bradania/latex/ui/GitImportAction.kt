package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Project

// Imports the remote as a new project, then reloads the library and hands the project on.
class GitImportAction(
    private val model: AppModel,
    private val remote: GitRemote,
    private val account: GitAccount,
    private val onDismiss: () -> Unit,
    private val onImported: (Project) -> Unit,
    private val name: MutableState<String>,
) {
    suspend operator fun invoke() {
        // If importGit throws, nothing below runs: no reload, and the dialog stays open.
        val project = model.library.importGit(
            remote = remote,
            name = name.value,
            account = account,
            auth = model.git.auth(account),
        )
        // Reload before dismissing, so onImported runs against the reloaded library.
        model.reload()
        onDismiss()
        onImported(project)
    }
}
