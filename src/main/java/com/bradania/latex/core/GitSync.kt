package com.bradania.latex.core

import java.io.File

/**
 * Synchronizes a working tree with its remote: commits the local work, integrates the remote's
 * history into the tree, and pushes the result.
 */
class GitSync(
    val repository: GitRepository,
    val tree: GitWorkingTree,
    val managedBib: String?,
) {
    /** The paths local work would change, and the commit message derived from them. */
    data class Preview(
        val changes: List<GitChange>,
        val message: String,
        val offersGitignore: Boolean,
    )

    /** What the sync changed, for the app layer to reconcile and report. */
    data class Report(
        val outcome: Outcome,
        /** Paths written to the working tree. */
        val received: List<String>,
        val sent: List<String>,
        val conflicts: Int,
    ) {
        enum class Outcome { UP_TO_DATE, SYNCED, CANCELLED }
    }

    private fun checkState() {
        if (repository.branch() == null || repository.isBusy) throw GitError.BusyRepository()
    }

    // The current branch; without one the repository counts as busy.
    private fun branch(): String = repository.branch() ?: throw GitError.BusyRepository()

    /**
     * What local work the tree holds against history, for the message preview. Device-local
     * files never offer themselves as changes.
     */
    fun preview(): Preview {
        checkState()
        val changes = localChanges()
        // The offer is made only while the question is unanswered and the ignore file still lacks
        // entries.
        val offersGitignore = repository.setting("bradania.gitignoreAsked") != "true" &&
            GitProjectFiles.gitignoreAdding(tree.read(".gitignore")) != null
        return Preview(changes, GitProjectFiles.message(changes), offersGitignore)
    }

    /**
     * Make the working tree and the remote agree: fetch, commit the local work to history,
     * integrate theirs, and push — once more if the push is rejected, up to three times.
     * [resolve] is asked to settle merge conflicts; returning null cancels the sync.
     */
    suspend fun run(
        message: String,
        author: GitSignature,
        auth: GitAuth,
        addGitignore: Boolean,
        resolve: suspend (List<GitConflict>) -> Map<String, ByteArray>?,
    ): Report {
        checkState()
        if (addGitignore) {
            // The addition is computed again here, and null leaves the ignore file as it is.
            GitProjectFiles.gitignoreAdding(tree.read(".gitignore"))?.let {
                tree.write(".gitignore", it.toByteArray(), executable = false)
            }
        }
        // The prompt is answered once the attempt happened, whatever the sync then does.
        repository.setSetting("bradania.gitignoreAsked", "true")
        // Device-local files are kept out of the repository.
        GitProjectFiles.excludeDeviceFiles(repository.gitDirectory)

        var remote = repository.fetch(auth)
        // Local work is committed once, before the remote is integrated.
        val localPaths = localChanges().map { it.path }
        // A null commit means nothing was committed, so no paths count as sent.
        val committed = repository.commit(localPaths, message, author, merging = null) != null
        val sent = if (committed) localPaths else emptyList<String>()
        // A sorted set, so paths written by several attempts are reported once and in order.
        val received = sortedSetOf<String>()
        var conflicts = 0
        var pushed = false
        var cancelled = false

        for (attempt in 1..ATTEMPTS) {
            val local = repository.head()
            // If the remote is empty and there is no HEAD either, nothing is pushed and the sync
            // is up to date.
            if (remote == null) {
                // The remote is empty: publish our history.
                if (local != null) { repository.push(auth); pushed = true }
                break
            }
            if (remote == local) break // already integrated, nothing to publish
            val ancestor = local?.let { repository.mergeBase(it, remote) }
            // With no HEAD, or HEAD already an ancestor of the remote, the remote only adds
            // commits, so HEAD moves to it without a merge commit.
            if (local == null || ancestor == local) {
                // We have nothing of our own: the remote is strictly ahead.
                val headFiles = files(local)
                // Base and ours are the same map, so every difference in the plan comes from the
                // remote's files and the tree is brought to the remote's state.
                val plan = plan(headFiles, headFiles, repository.files(remote))
                apply(plan.writes)
                repository.moveHead(remote)
                received.addAll(plan.writes.keys)
                break
            }
            // When the merge base is the remote itself, the remote is already in our history and
            // only the push is needed.
            if (ancestor != remote) {
                val plan = plan(files(ancestor), files(local), repository.files(remote))
                var writes: Map<String, GitMerge.File?> = plan.writes
                if (plan.conflicts.isNotEmpty()) {
                    val decision = resolve(plan.conflicts)
                    // Cancelling stops before anything from this plan is written or committed.
                    if (decision == null) { cancelled = true; break }
                    writes = plan.writes(decision)
                    conflicts += plan.conflicts.size
                }
                apply(writes)
                // One commit holds the entire integration.
                repository.commit(
                    writes.keys.sorted(),
                    GitProjectFiles.mergeMessage(branch()),
                    author,
                    merging = remote,
                )
                received.addAll(writes.keys)
            }
            try {
                repository.push(auth)
                pushed = true
                break
            } catch (e: GitError.Rejected) {
                // The remote moved on: fetch it and try again.
                if (attempt == ATTEMPTS) throw e
                // The loop then integrates the new remote again; the local commit is not repeated
                // because it was made before the loop.
                remote = repository.fetch(auth)
            }
        }

        val outcome = when {
            cancelled -> Report.Outcome.CANCELLED
            // A push alone counts as synced, for example when it publishes earlier local commits.
            pushed || sent.isNotEmpty() || received.isNotEmpty() -> Report.Outcome.SYNCED
            else -> Report.Outcome.UP_TO_DATE
        }
        return Report(outcome, received.toList(), sent, conflicts)
    }

    /**
     * The paths local work changed against HEAD. Device-local files and non-regular entries
     * never count as local work.
     */
    private fun localChanges(): List<GitChange> {
        val headFiles = files(repository.head())
        return repository.changedPaths().sorted().mapNotNull { path ->
            if (GitProjectFiles.isDeviceLocal(path)) return@mapNotNull null
            // A path that HEAD holds as a non-regular entry is skipped even if the tree changed
            // it.
            headFiles[path]?.let { entry -> if (!entry.isRegular) return@mapNotNull null }
            val inHead = headFiles[path] != null
            val inTree = tree.exists(path)
            when {
                inHead && inTree -> GitChange(path, GitChange.Kind.MODIFIED)
                inTree -> GitChange(path, GitChange.Kind.ADDED)
                inHead -> GitChange(path, GitChange.Kind.DELETED)
                else -> null
            }
        }
    }

    private fun files(commit: GitObjectID?): Map<String, GitEntry> =
        commit?.let { repository.files(it) } ?: emptyMap()

    private fun plan(base: Map<String, GitEntry>, ours: Map<String, GitEntry>, theirs: Map<String, GitEntry>) =
        GitMerge.plan(base, ours, theirs, managedBib, repository::data)

    /** Writes the files to the working tree in path order; a null file is removed. */
    private fun apply(writes: Map<String, GitMerge.File?>) {
        // Sorting makes the write order the same on every run.
        for ((path, file) in writes.toSortedMap()) {
            if (file != null) tree.write(path, file.data, file.executable) else tree.remove(path)
        }
    }

    companion object {
        /** Integration attempts against a moving remote. */
        const val ATTEMPTS = 3

        /**
         * Clone [url] into the empty [folder]. On failure the folder is deleted.
         */
        fun clone(
            url: String,
            folder: File,
            auth: GitAuth?,
            account: String?,
            backend: GitBackend,
        ): GitRepository {
            return try {
                backend.clone(url, folder, auth).also {
                    GitProjectFiles.excludeDeviceFiles(it.gitDirectory)
                    it.setSetting("bradania.account", account)
                    ProjectConfig.adopting(ProjectConfig.read(folder)).save(folder)
                }
            } catch (e: Exception) {
                // Failures in the setup after cloning also remove the folder, so a retry starts
                // from an empty folder.
                folder.deleteRecursively()
                throw e
            }
        }

        /**
         * Opens the repository in [folder], creating it if there is none, and points it at
         * [url].
         */
        fun connect(
            folder: File,
            url: String,
            account: String?,
            backend: GitBackend,
        ): GitRepository {
            val repository = backend.open(folder) ?: backend.create(folder)
            repository.setRemoteURL(url)
            repository.setSetting("bradania.account", account)
            GitProjectFiles.excludeDeviceFiles(repository.gitDirectory)
            return repository
        }
    }
}
