/*
 * Declares what GitModel needs from a git backend, naming commits and blobs only through
 * GitObjectID. It covers reading history and file contents, committing and moving HEAD, syncing
 * with the remote through a GitAuth, and string settings.
 */
package com.bradania.latex.core

import java.io.File
import java.io.IOException

/** Everything `GitModel` does to a repository, through opaque object ids. */
interface GitRepository {
    val gitDirectory: File
    fun remoteURL(): String?
    fun setRemoteURL(url: String)
    @Throws(IOException::class)
    fun branch(): String?

    fun head(): GitObjectID?
    fun moveHead(commit: GitObjectID)
    fun commit(paths: List<String>, message: String, author: GitSignature, merging: GitObjectID?): GitObjectID?
    fun push(auth: GitAuth)
    fun fetch(auth: GitAuth): GitObjectID?

    fun mergeBase(a: GitObjectID, b: GitObjectID): GitObjectID?
    fun files(commit: GitObjectID): Map<String, GitEntry>
    fun data(blob: GitObjectID): ByteArray

    fun setting(key: String): String?
    fun setSetting(key: String, value: String?)

    @Throws(IOException::class)
    fun log(path: String?, limit: Int): List<GitCommitInfo>
    fun changedPaths(): Set<String>

    /** True while a backend operation runs. */
    val isBusy: Boolean
}
