package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Project

/**
 * Imports a git repository as a new project: a pasted remote, one of the saved accounts for its
 * server, and a name. The clone runs through [GitImportAction]; a failure is shown through
 * [GitImportFailure] and leaves the dialog open.
 */
@Composable
fun GitImportDialog(model: AppModel, onOpen: (Project) -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var picked by remember { mutableStateOf<GitAccount?>(null) }
    val remote = GitRemote.parse(link)
    val accounts = remote?.let { model.git.accountsFor(it.server) }.orEmpty()
    val account = picked?.takeIf { it in accounts } ?: accounts.firstOrNull()

    fun import() {
        val r = remote ?: return
        val a = account ?: return
        if (busy) return
        busy = true
        problem.value = null
        scope.launchAction(
            onError = { GitImportFailure(t, r, problem)(it) },
            onDone = { busy = false },
        ) { GitImportAction(model, r, a, onDismiss, onOpen, name)() }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(t.gitImport) },
        text = {
            Column(Modifier.widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = link,
                    onValueChange = { link = it; problem.value = null },
                    placeholder = { Text("https://…") },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (link.isNotBlank() && remote == null) ProblemText(t.gitHttpsOnly)
                if (remote != null) {
                    Text(t.gitAccount, style = MaterialTheme.typography.titleSmall)
                    if (accounts.isEmpty()) Text(t.gitAccountsFooter, style = MaterialTheme.typography.bodySmall)
                    for (a in accounts) {
                        Row(
                            Modifier.fillMaxWidth().selectable(a == account, enabled = !busy) { picked = a },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = a == account, onClick = null)
                            Text(a.name, Modifier.weight(1f))
                        }
                    }
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text(t.gitProjectName) },
                        placeholder = { Text(remote.suggestedName) },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                ProblemText(problem.value)
            }
        },
        confirmButton = {
            Button(onClick = { import() }, enabled = !busy && remote != null && account != null) {
                BusyLabel(busy, t.gitImportButton)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(t.cancel) } },
    )
}
