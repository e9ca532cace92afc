/*
 * Implements the GitRepository contract over a JGit Repository, converting ids to and from
 * hex-string GitObjectIDs with id and oid. Reads such as branch, head, files, data and log walk
 * refs and trees directly. commit stages paths into the index, writes a tree and commit object,
 * then advances HEAD through moveBranch, which checks that HEAD still holds the id read earlier.
 * fetch and push talk to the origin remote and rethrow other failures through gitError. Every
 * override except gitDirectory locks this instance, and the private helpers are called only from
 * inside those locked methods.
 */
package com.bradania.latex.core

import java.io.File
import java.io.IOException
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.lib.CommitBuilder
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * The repository, backed by JGit.
 *
 * JGit's classes never leave this file: everything it touches is converted to the portable model at
 * the boundary. Every operation is synchronized on this instance.
 */
internal class JGitRepository(private val repo: Repository) : GitRepository {
    /** The repository's `.git` directory. */
    override val gitDirectory: File
        get() = repo.directory

    /**
     * Porcelain wrapper over the same repo, used for status, add, rm, reset, fetch, push and
     * remote commands.
     */
    private val git = Git(repo)

    @Synchronized
    @Throws(IOException::class)
    override fun branch(): String? {
        // A missing or detached HEAD, or one pointing outside refs/heads, yields null; HEAD ->
        // refs/heads/main yields "main".
        val head = repo.exactRef(Constants.HEAD) ?: return null
        if (!head.isSymbolic) return null
        val target = head.target.name
        return target.takeIf { it.startsWith("refs/heads/") }?.removePrefix("refs/heads/")
    }

    /**
     * Null while HEAD is unborn, as in a freshly initialised repository.
     */
    @Synchronized
    override fun head(): GitObjectID? = repo.resolve("HEAD")?.let { id(it) }

    /**
     * Any state other than SAFE, such as an unfinished merge or rebase, counts as busy.
     */
    @get:Synchronized
    override val isBusy: Boolean get() = repo.repositoryState !== RepositoryState.SAFE

    @Synchronized
    override fun changedPaths(): Set<String> {
        // The union includes untracked files, so new files count as changed; ignored files do not.
        val status = git.status().call()
        return status.added + status.changed + status.removed + status.missing +
            status.modified + status.untracked + status.conflicting
    }

    @Synchronized
    override fun files(commit: GitObjectID): Map<String, GitEntry> {
        RevWalk(repo).use { revWalk ->
            TreeWalk(repo).use { walk ->
                walk.addTree(revWalk.parseCommit(oid(commit)).tree)
                // Recursion flattens subtrees, so keys are leaf paths such as
                // "chapters/intro.tex".
                walk.isRecursive = true
                return buildMap<String, GitEntry> {
                    while (walk.next()) {
                        // Index 0 is the only tree added; modes outside these four are left out of
                        // the map.
                        val kind = when (walk.getFileMode(0)) {
                            FileMode.REGULAR_FILE -> GitEntry.Kind.FILE
                            FileMode.EXECUTABLE_FILE -> GitEntry.Kind.EXECUTABLE
                            FileMode.SYMLINK -> GitEntry.Kind.SYMLINK
                            FileMode.GITLINK -> GitEntry.Kind.SUBMODULE
                            else -> continue
                        }
                        put(walk.pathString, GitEntry(id(walk.getObjectId(0)), kind))
                    }
                }
            }
        }
    }

    @Synchronized
    override fun data(blob: GitObjectID): ByteArray =
        repo.open(oid(blob), Constants.OBJ_BLOB).openStream().use { it.readBytes() }

    /**
     * Returns the first merge base the walk produces, or null when the two histories share no
     * commit.
     */
    @Synchronized
    override fun mergeBase(a: GitObjectID, b: GitObjectID): GitObjectID? =
        RevWalk(repo).use { walk ->
            walk.revFilter = RevFilter.MERGE_BASE
            walk.markStart(walk.parseCommit(oid(a)))
            walk.markStart(walk.parseCommit(oid(b)))
            walk.next()?.let { id(it) }
        }

    @Synchronized
    override fun commit(
        paths: List<String>,
        message: String,
        author: GitSignature,
        merging: GitObjectID?,
    ): GitObjectID? {
        // Paths still on disk are staged with add; vanished ones are removed from the index only,
        // which records the deletion.
        val (present, absent) = paths.partition { File(repo.workTree, it).exists() }
        if (present.isNotEmpty()) git.add().apply { present.forEach(::addFilepattern) }.call()
        if (absent.isNotEmpty()) git.rm().setCached(true).apply { absent.forEach(::addFilepattern) }.call()

        // Null while HEAD is unborn, making the new commit a root commit or one whose only parent
        // is the merged commit.
        val head = repo.resolve(Constants.HEAD)
        repo.newObjectInserter().use { inserter ->
            val treeId = repo.readDirCache().writeTree(inserter)
            // Skip a commit that changes nothing, unless it records a merge.
            if (merging == null && head != null &&
                RevWalk(repo).use { it.parseCommit(head).tree.id } == treeId
            ) {
                // Null tells the caller that nothing was committed.
                return null
            }
            // The same identity, stamped with the current time, serves as both author and
            // committer.
            val signature = PersonIdent(author.name, author.email)
            val commit = CommitBuilder().apply {
                setTreeId(treeId)
                // HEAD comes first and the merged commit second; with HEAD unborn and merging X,
                // the parents are just [X].
                setParentIds(listOfNotNull(head, merging?.let(::oid)))
                setAuthor(signature)
                setCommitter(signature)
                setMessage(message)
            }
            val commitId = inserter.insert(commit)
            // Objects are flushed before the ref moves, so the branch never points at an unwritten
            // commit.
            inserter.flush()
            // The reflog note keeps only the first line: "Fix typo\n\nbody" becomes "commit: Fix
            // typo".
            moveBranch(commitId, previous = head, note = "commit: ${message.lineSequence().first()}")
            return id(commitId)
        }
    }

    @Synchronized
    override fun moveHead(commit: GitObjectID) {
        val target = oid(commit)
        // With HEAD unborn, point it at the commit first so the reset below has a HEAD to work on.
        if (repo.resolve(Constants.HEAD) == null) {
            // previous = null makes moveBranch expect HEAD to be absent.
            moveBranch(target, previous = null, note = "quillbox: remote's commit")
        }
        // `git reset --mixed <sha>`: moves HEAD to `target` and resets the index to match it, leaving the
        // working tree untouched.
        git.reset().setMode(ResetCommand.ResetType.MIXED).setRef(target.name).call()
    }

    @Synchronized
    override fun fetch(auth: GitAuth): GitObjectID? {
        return try {
            val result = git.fetch().setRemote("origin").signedIn(auth).call()
            // First contact with a repository: adopt the remote's default branch rather than
            // leaving HEAD unborn.
            if (repo.resolve(Constants.HEAD) == null) {
                val head = result.getAdvertisedRef(Constants.HEAD)
                val symbolicTarget = head?.takeIf { it.isSymbolic }?.target?.name
                // Servers that do not support advertising a symref target advertise HEAD's
                // object id instead; recover the target by matching that id against the
                // branch refs they advertised alongside it.
                val branch = symbolicTarget
                    ?: head?.objectId?.let { sha ->
                        result.advertisedRefs
                            .firstOrNull { it.name.startsWith("refs/heads/") && it.objectId == sha }
                            ?.name
                    }
                // HEAD becomes a symbolic link to the branch; the first advertised branch whose id
                // matches is chosen.
                if (branch != null) repo.updateRef(Constants.HEAD).link(branch)
            }
            // If HEAD is still not on a branch, BusyRepository is thrown; otherwise the result is
            // refs/remotes/origin/<branch>, or null if that ref does not exist.
            val branch = branch() ?: throw GitError.BusyRepository()
            repo.resolve("${Constants.R_REMOTES}origin/$branch")?.let { id(it) }
        } catch (error: GitError) {
            // GitError passes through as is, so gitError never wraps it a second time.
            throw error
        } catch (error: Exception) {
            throw gitError(error)
        }
    }

    @Synchronized
    override fun push(auth: GitAuth) {
        try {
            val branch = branch() ?: throw GitError.BusyRepository()
            // Pushes the current branch to the remote branch of the same name, without forcing.
            val spec = RefSpec("refs/heads/$branch:refs/heads/$branch")
            for (result in git.push().setRemote("origin").setRefSpecs(spec).signedIn(auth).call()) {
                for (update in result.remoteUpdates) {
                    // Any other status, such as a non-fast-forward rejection, becomes Rejected
                    // carrying the server's message or the status name.
                    when (update.status) {
                        RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE -> Unit
                        else -> throw GitError.Rejected(update.message ?: update.status.name)
                    }
                }
            }
        } catch (error: GitError) {
            throw error
        } catch (error: Exception) {
            throw gitError(error)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun log(path: String?, limit: Int): List<GitCommitInfo> {
        // An unborn HEAD has no history.
        val head = repo.resolve("HEAD") ?: return emptyList()
        RevWalk(repo).use { walk ->
            walk.sort(RevSort.COMMIT_TIME_DESC)
            walk.markStart(walk.parseCommit(head))
            // The sequence is lazy and the filter comes before take, so limit counts only matching
            // commits and the walk stops once it has that many.
            return walk.asSequence()
                .filter { commit ->
                    if (path == null) return@filter true
                    // A commit appears in a file's history only when it changed it — that is,
                    // when the file's blob differs from its first parent's (or is introduced
                    // there). Comparing ids avoids full tree diffs.
                    val here = entry(commit, path)
                    // For a root commit previous is null, so a file it introduces counts, and a
                    // file absent from both sides compares null to null and is skipped; merges are
                    // compared only with their first parent.
                    val previous = commit.parents.firstOrNull()?.let { entry(walk.parseCommit(it), path) }
                    here != previous
                }
                .take(limit)
                .map { commit ->
                    GitCommitInfo(
                        id = id(commit),
                        message = commit.fullMessage,
                        author = commit.authorIdent.name,
                        date = commit.authorIdent.whenAsInstant,
                    )
                }
                .toList()
        }
    }

    @Synchronized
    override fun remoteURL(): String? = repo.config.getString("remote", Constants.DEFAULT_REMOTE_NAME, "url")

    @Synchronized
    override fun setRemoteURL(url: String) {
        // Adds origin when no URL is configured, otherwise replaces its URL.
        if (remoteURL() == null) {
            git.remoteAdd().setName(Constants.DEFAULT_REMOTE_NAME).setUri(URIish(url)).call()
        } else {
            git.remoteSetUrl().setRemoteName(Constants.DEFAULT_REMOTE_NAME).setRemoteUri(URIish(url)).call()
        }
    }

    @Synchronized
    override fun setting(key: String): String? {
        // "user.name" splits to ("user", "name") and "a.b.c" to ("a", "b.c"); a key without a dot
        // has no second part, so the destructuring throws.
        val (section, name) = key.split('.', limit = 2)
        // A null subsection selects the section's unnamed entries — the `[user] name = ...` shape.
        return repo.config.getString(section, null, name)
    }

    @Synchronized
    override fun setSetting(key: String, value: String?) {
        val (section, name) = key.split('.', limit = 2)
        val config = repo.config
        if (value != null) {
            config.setString(section, null, name, value)
        } else {
            config.unset(section, null, name)
        }
        // Writes the change to the repository's config file; a null value removes the entry first.
        config.save()
    }

    @Throws(GitError.Failed::class, IOException::class)
    private fun moveBranch(id: ObjectId, previous: ObjectId?, note: String) {
        val update = repo.updateRef(Constants.HEAD).apply {
            setNewObjectId(id)
            // Compare-and-swap: the zero id means HEAD must not exist yet; if HEAD moved in the
            // meantime, the update fails and the method throws.
            setExpectedOldObjectId(previous ?: ObjectId.zeroId())
            setRefLogMessage(note, false)
        }
        when (val result = update.update()) {
            // Only these outcomes mean the ref now holds id; lock failures and rejections fall
            // through to Failed.
            RefUpdate.Result.NEW, RefUpdate.Result.FAST_FORWARD,
            RefUpdate.Result.FORCED, RefUpdate.Result.NO_CHANGE -> Unit
            else -> throw GitError.Failed("could not move the branch: $result")
        }
    }

    /**
     * Null when the path is absent from the commit's tree; otherwise the id of the blob at that
     * path.
     */
    @Throws(IOException::class)
    private fun entry(commit: RevCommit, path: String): ObjectId? =
        TreeWalk.forPath(repo, path, commit.tree)?.use { it.getObjectId(0) }

    private fun id(o: ObjectId): GitObjectID = GitObjectID(o.name)
    /**
     * Expects a full hex id; JGit throws on a malformed string.
     */
    private fun oid(id: GitObjectID): ObjectId = ObjectId.fromString(id.hex)
}
