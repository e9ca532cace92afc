package com.bradania.latex.ui

import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.Texts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clones [remote] into a fresh folder of its own and opens it as a project. */
suspend fun ProjectLibrary.importGit(
    remote: GitRemote,
    name: String,
    account: GitAccount,
    auth: GitAuth?,
): Project = withContext(Dispatchers.IO) {
    // Slashes and backslashes become dashes so the name stays one folder level. For example, "
    // a/b\c " becomes "a-b-c". A name left blank after trimming falls back to the remote's
    // suggested name.
    val folderName = name.trim().replace('/', '-').replace('\\', '-')
        .ifBlank { remote.suggestedName }
    val folder = freshFolder(folderName)
    // A clone that throws ends here, so no Project is opened for that folder.
    GitSync.clone(remote.url, folder, auth, account.id, GitAccountsModel.backend)
    Project(folder)
}

/** Git is only offered with LaTeX Pro. */
val AppModel.gitAllowed: Boolean get() = bradania.latexPro

// -- The words ---------------------------------------------------------------

fun Texts.gitHostName(host: GitHost): String = host.displayName ?: gitOtherHost

/** The line naming where a host's token comes from. */
fun Texts.gitTokenHint(host: GitHost): String? = when (host) {
    GitHost.GITHUB -> gitHubToken
    GitHost.GITLAB -> gitLabToken
    // The Overleaf hint adds the plan note after the token line.
    GitHost.OVERLEAF -> "${gitOverleafToken} ${gitOverleafPlan}"
    GitHost.OTHER -> null
}

fun Texts.gitError(e: Throwable, host: GitHost?, failed: (String) -> String): String {
    // The plan note is added only to authentication and not-found errors. The leading space
    // separates it from the message before it.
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
 * The counts shown are the sizes of the received and sent lists.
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
