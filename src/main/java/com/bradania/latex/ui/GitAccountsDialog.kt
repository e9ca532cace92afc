package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The saved Git accounts: each can be removed, and new ones added with a token or, for GitHub, by signing in. */
@Composable
fun GitAccountsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    var adding by remember { mutableStateOf(false) }
    SettingsPage(t.gitAccounts, onDismiss) {
        for (account in model.git.accounts) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(account.name.ifEmpty { account.server }.ltr(), style = MaterialTheme.typography.bodyLarge)
                    Footer(account.server.ltr())
                }
                TextButton(onClick = { model.git.remove(account) }) { Text(t.delete) }
            }
        }
        SettingsLink(t.gitAddAccount) { adding = true }
        Footer(t.gitAccountsFooter)
    }
    if (adding) AddGitAccountDialog(model, onDismiss = { adding = false })
}

/** The host's own name, its server, or "other server". */
private fun GitHost.label(t: Texts): String =
    displayName?.ifEmpty { null } ?: server ?: t.gitOtherHost

/** Host, server, user name, token and author for a new account, or a GitHub sign-in. */
@Composable
private fun AddGitAccountDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    var host by remember { mutableStateOf(GitHost.GITHUB) }
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var authorName by remember { mutableStateOf("") }
    var authorEmail by remember { mutableStateOf("") }
    val signing = remember { mutableStateOf<Job?>(null) }
    val signInState = remember { mutableStateOf<GitHubSignInState>(GitHubSignInState.Idle) }
    val gitHub = remember {
        model.settings.gitHubOverride?.let { GitHubDeviceFlow(web = it, api = it) } ?: GitHubDeviceFlow()
    }
    // A sign-in still polling GitHub stops with the dialog.
    DisposableEffect(Unit) { onDispose { signing.value?.cancel() } }

    val canSave = token.isNotBlank() && (host != GitHost.OTHER || server.isNotBlank())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t.gitAddAccount) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SettingChoice(t.gitHost, GitHost.entries, host, { host = it }) { it.label(t) }
                if (host == GitHost.GITHUB && GitHubDeviceFlow.isAvailable) {
                    GitHubSignIn(
                        model, signInState.value,
                        GitAccountStartSignIn(scope, signing, signInState, gitHub, model, {}, onDismiss, t),
                    )
                    Footer(t.gitOrToken)
                }
                if (host == GitHost.OTHER) {
                    GitField(server, { server = it }, t.gitServer, KeyboardType.Uri)
                    GitField(username, { username = it }, t.gitUsername, KeyboardType.Text)
                }
                OutlinedTextField(
                    value = token, onValueChange = { token = it }, singleLine = true,
                    label = { Text(t.token) }, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                when (host) {
                    GitHost.GITHUB -> Footer(t.gitHubToken)
                    GitHost.GITLAB -> Footer(t.gitLabToken)
                    GitHost.OVERLEAF -> Footer(t.gitOverleafToken)
                    GitHost.OTHER -> Unit
                }
                host.tokenPage?.let { page ->
                    TextButton(onClick = { model.platform.openUrl(page) }) { Text(t.gitMakeToken) }
                }
                GitField(authorName, { authorName = it }, t.gitAuthorName, KeyboardType.Text)
                GitField(authorEmail, { authorEmail = it }, t.gitAuthorEmail, KeyboardType.Email)
                Footer(t.gitAuthorFooter)
            }
        },
        confirmButton = {
            Button(enabled = canSave, onClick = {
                val account = GitAccount.create(
                    host,
                    server = if (host == GitHost.OTHER) server.trim() else null,
                    username = username.trim(),
                    authorName = authorName.trim(),
                    authorEmail = authorEmail.trim(),
                )
                model.git.save(account, token.trim())
                onDismiss()
            }) { Text(t.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
    )
}

/** The GitHub sign-in button, then the code to enter on GitHub while the sign-in waits. */
@Composable
private fun GitHubSignIn(model: AppModel, state: GitHubSignInState, start: () -> Unit) {
    val t = LocalTexts.current
    when (state) {
        GitHubSignInState.Starting -> SmallSpinner()
        is GitHubSignInState.Waiting -> {
            Text(t.gitHubEnterCode, style = MaterialTheme.typography.bodyMedium)
            Text(state.code.userCode.ltr(), style = MaterialTheme.typography.headlineSmall)
            Row {
                TextButton(onClick = { model.platform.copyText(state.code.userCode) }) { Text(t.gitHubCopyCode) }
                TextButton(onClick = { model.platform.openUrl(state.code.verificationUri) }) { Text(t.gitHubOpenPage) }
            }
            Footer(t.gitHubWaiting)
        }
        else -> {
            Button(onClick = start) { Text(t.gitHubSignIn) }
            ProblemText((state as? GitHubSignInState.Failed)?.problem)
        }
    }
}

@Composable
private fun GitField(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType) {
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true,
        label = { Text(label) }, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/** Signs in with GitHub's device flow: asks for a code, shows it while GitHub waits for the user,
 *  then saves the account and its token. The running sign-in is kept in [signing]. */
internal fun startSignIn(
    scope: CoroutineScope,
    signing: MutableState<Job?>,
    signInState: MutableState<GitHubSignInState>,
    gitHub: GitHubDeviceFlow,
    model: AppModel,
    onSaved: (GitAccount) -> Unit,
    onDismiss: () -> Unit,
    t: Texts,
) {
    signing.value?.cancel()
    signInState.value = GitHubSignInState.Starting
    signing.value = scope.launch {
        try {
            val code = gitHub.start()
            signInState.value = GitHubSignInState.Waiting(code)
            val signedIn = gitHub.signIn(code, model.git.accounts)
            model.git.save(signedIn.account, signedIn.token)
            signInState.value = GitHubSignInState.Idle
            onSaved(signedIn.account)
            onDismiss()
        } catch (e: Exception) {
            rethrowIfCancelled(e)
            signInState.value = GitHubSignInState.Failed(
                when (e) {
                    is GitHubDeviceFlow.Failure.Denied -> t.gitHubDenied
                    is GitHubDeviceFlow.Failure.Expired -> t.gitHubExpired
                    is GitHubDeviceFlow.Failure.Refused -> t.gitHubFailed(e.reason)
                    else -> t.describe(e)
                },
            )
        }
    }
}
