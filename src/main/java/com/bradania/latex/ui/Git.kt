/*
 * Clones a remote into a new project, runs the dialog that connects a project to a remote and
 * syncs it, lets the user settle merge conflicts, and turns Git hosts, errors and sync results
 * into display text. The sync dialog keeps a GitProjectModel for the project folder, refreshes it
 * on opening, and takes the remote either from the model or from the typed URL. Its confirm button
 * hands its message, gitignore, done and problem states to GitSyncAction, which writes its results
 * back into them. When the model holds conflicts, GitConflictsDialog is shown above the sync
 * dialog and sends the chosen contents back through git.answer.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.Texts
import com.bradania.latex.core.TextMerge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clones [remote] into a fresh folder of its own and opens it as a project. */
suspend fun ProjectLibrary.importGit(
    remote: GitRemote,
    name: String,
    account: GitAccount,
    auth: GitAuth?,
): Project = withContext(Dispatchers.IO) {
    // Slashes of either kind become dashes so the name stays a single folder name, for example "
    // my/thesis " becomes "my-thesis"; a blank name falls back to the remote's suggested name.
    val folderName = name.trim().replace('/', '-').replace('\\', '-')
        .ifBlank { remote.suggestedName }
    val folder = freshFolder(folderName)
    // The auth may be null and is passed on as given; the backend is the one JGitBackend that
    // GitAccountsModel creates lazily and shares.
    GitSync.clone(remote.url, folder, auth, account.id, GitAccountsModel.backend)
    Project(folder)
}

/** Git is only offered with LaTeX Pro. */
val AppModel.gitAllowed: Boolean get() = bradania.latexPro

/**
 * Connects the project to a Git remote, then commits, pulls and pushes through [GitSyncAction];
 * conflicts are answered in [GitConflictsDialog].
 */
@Composable
fun GitSyncDialog(model: AppModel, session: ProjectSession, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    // Keyed on the project folder, so a session whose folder changes gets a new model, and the
    // refresh effect below runs again.
    val git = remember(session.project.dir) { GitProjectModel(session.project.dir) }
    val managedBib = session.config.references?.bib
    var url by remember { mutableStateOf("") }
    // These stay MutableState objects rather than delegates because GitSyncAction and
    // GitSyncFailure are given the objects themselves and write into them.
    val message = remember { mutableStateOf("") }
    val addGitignore = remember { mutableStateOf(true) }
    val done = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A refresh failure ends up in the problem line; a null host adds no Overleaf note, and the
    // identity lambda shows a failure's detail unchanged.
    LaunchedEffect(git) {
        runCatching { git.refresh(managedBib) }
            .onFailure { e -> problem.value = t.gitError(e, null) { it } }
    }

    // A connected project's remote wins; otherwise the typed URL is parsed, and while it doesn't
    // parse the remote is null and the confirm button stays disabled.
    val remote = git.remote ?: GitRemote.parse(url.trim())
    val accounts = remote?.let { model.git.accountsFor(it.server) }.orEmpty()
    var picked by remember { mutableStateOf<GitAccount?>(null) }
    // An explicit pick comes first, then the account the model links to this project, then the
    // first saved account for the server; with none of these, syncing is disabled.
    val account = picked ?: git.account(model.git) ?: accounts.firstOrNull()

    // Shown on top of the sync dialog for as long as the model holds a non-null conflict list.
    git.conflicts?.let { GitConflictsDialog(git, it) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t.gitSync) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                if (git.isConnected) Text(git.remote?.url.orEmpty().ltr())
                else OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text(t.gitServer) },
                    singleLine = true)
                // The URL parses but no account is saved for its server, so the user is asked to
                // add one.
                if (remote != null && accounts.isEmpty()) Footer(t.gitAddAccount)
                for (a in accounts) Row(Modifier.fillMaxWidth().clickable { picked = a },
                    verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(a == account, { picked = a })
                    Text(a.name)
                }
                val preview = git.preview
                if (git.isConnected) {
                    Text(t.gitChanges)
                    // This also covers a preview that hasn't loaded yet, because isNullOrEmpty is
                    // true for null.
                    if (preview?.changes.isNullOrEmpty()) Footer(t.gitNoChanges)
                    preview?.changes?.forEach { Footer(it.path.ltr()) }
                    OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(t.gitMessage) }, placeholder = { Text(preview?.message.orEmpty()) })
                }
                // The checkbox appears only when the preview offers a gitignore, and its state is
                // passed along whether or not it was shown.
                if (preview?.offersGitignore == true) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(addGitignore.value, { addGitignore.value = it })
                    Text(t.gitAddGitignore)
                }
                // An empty problem string is turned into null so that no problem text is shown.
                ProblemText(problem.value.ifEmpty { null })
                if (done.value.isNotEmpty()) Text(done.value)
            }
        },
        confirmButton = {
            Button(
                enabled = remote != null && account != null && !busy,
                onClick = {
                    if (remote == null || account == null) return@Button
                    busy = true
                    problem.value = ""
                    done.value = ""
                    scope.launchAction(
                        onError = { GitSyncFailure(t, remote, problem)(it as? Exception ?: Exception(it)) },
                        onDone = { busy = false },
                    ) {
                        // Errors that aren't Exceptions are wrapped before they reach
                        // GitSyncFailure, and onDone clears busy whether the action succeeded or
                        // failed.
                        GitSyncAction(git, remote, account, session, session.coedit, model, managedBib, t,
                            message, addGitignore, done)()
                    }
                },
            ) { BusyLabel(busy, if (git.isConnected) t.gitSync else t.gitConnect) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t.close) } },
    )
}

/** Each conflicting file kept from this device, from the other side, or (for text) both. */
@Composable
private fun GitConflictsDialog(git: GitProjectModel, conflicts: List<GitConflict>) {
    val t = LocalTexts.current
    // Choices are keyed by path and start empty each time the conflict list changes; a path with
    // no entry counts as index 0, this device.
    val choice = remember(conflicts) { mutableStateMapOf<String, Int>() }
    // Tapping outside does nothing, so Resolve is the only way to leave this dialog.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(t.gitConflicts) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                Footer(t.gitConflictsHint)
                for (c in conflicts) {
                    Text(c.path.ltr())
                    // The order is fixed and matches the when below: 0 is this device, 1 is the
                    // other side, and 2, "both", is offered only when a text merge exists. A side
                    // that is null is labelled as deleted.
                    val options = listOfNotNull(
                        if (c.ours == null) t.gitDeleted else t.gitThisDevice,
                        if (c.theirs == null) t.gitDeleted else t.gitOtherSide,
                        t.gitBoth.takeIf { c.text != null },
                    )
                    options.forEachIndexed { i, label ->
                        Row(Modifier.fillMaxWidth().clickable { choice[c.path] = i },
                            verticalAlignment = Alignment.CenterVertically) {
                            RadioButton((choice[c.path] ?: 0) == i, { choice[c.path] = i })
                            Text(label)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // A side that deleted the file writes nothing for it.
                git.answer(conflicts.mapNotNull { c ->
                    when (choice[c.path] ?: 0) {
                        // Index 0 writes this device's bytes and index 1 the other side's. Index 2
                        // resolves every conflict chunk as this device's part followed by the
                        // other side's, then encodes the merged text to bytes.
                        0 -> c.ours
                        1 -> c.theirs
                        else -> c.text?.let { merge ->
                            merge.resolved(merge.chunks.filterIsInstance<TextMerge.Chunk.Conflict>()
                                .map { it.ours + it.theirs }).toByteArray()
                        }
                    }?.let { c.path to it }
                }.toMap())
            }) { Text(t.gitResolve) }
        },
    )
}

// -- The words ---------------------------------------------------------------

fun Texts.gitHostName(host: GitHost): String = host.displayName ?: gitOtherHost

/** The line naming where a host's token comes from. */
fun Texts.gitTokenHint(host: GitHost): String? = when (host) {
    // Overleaf gets its token hint followed by the plan note; OTHER returns null, so there is no
    // hint line at all.
    GitHost.GITHUB -> gitHubToken
    GitHost.GITLAB -> gitLabToken
    GitHost.OVERLEAF -> "${gitOverleafToken} ${gitOverleafPlan}"
    GitHost.OTHER -> null
}

/**
 * The Overleaf plan note is added only to authentication and not-found errors. The failed lambda
 * formats both GitError.Failed details and unknown throwables, and falls back to the class's
 * simple name when the message is null.
 */
fun Texts.gitError(e: Throwable, host: GitHost?, failed: (String) -> String): String {
    val overleaf = if (host == GitHost.OVERLEAF) " ${gitOverleafPlan}" else ""
    return when (e) {
        is GitError.Authentication -> gitAuthFailed + overleaf
        is GitError.NotFound -> gitNotFound + overleaf
        is GitError.Offline -> gitOffline
        is GitError.Rejected -> gitRejected(e.reason)
        is GitError.BusyRepository -> gitBusy
        is GitError.UnsafePath -> gitUnsafePath(e.path)
        is GitError.Failed -> failed(e.detail)
        else -> failed(e.message ?: e.javaClass.simpleName)
    }
}

/**
 * For a sync that received 3 files and sent 1, this gives gitSynced("3", "1"), with the counts
 * passed as strings.
 */
fun Texts.gitReport(report: GitSync.Report): String = when (report.outcome) {
    GitSync.Report.Outcome.UP_TO_DATE -> gitUpToDate
    GitSync.Report.Outcome.CANCELLED -> gitCancelled
    GitSync.Report.Outcome.SYNCED -> gitSynced(
        report.received.size.toString(),
        report.sent.size.toString(),
    )
}

// -- What is in the box ------------------------------------------------------

/** The Git libraries this build ships, with their licences. */
fun gitLicences(): List<Licence> = listOf(
    Licence.of(
        "JGit 7.8.1 (EDL 1.0)",
        listOf("licences/jgit.txt"),
        Licence::classPath,
    ),
    Licence.of(
        "JavaEWAH 1.2.3, Apache Commons Codec 1.22.1 (Apache-2.0)",
        listOf("licences/commons-codec-notice.txt", "licences/apache-2.0.txt"),
        Licence::classPath,
    ),
    Licence.of(
        "SLF4J API 2.0.18 (MIT)",
        listOf("licences/slf4j.txt"),
        Licence::classPath,
    ),
).mapNotNull { it }
