/*
 * Maps repository-relative paths onto files below root and rejects any path that GitPath.isSafe
 * refuses with GitError.UnsafePath before the disk is touched.
 */
package com.bradania.latex.core

import java.io.File

/** [GitWorkingTree] reading and writing straight against a [java.io.File] root. */
class FolderWorkingTree(val root: File) : GitWorkingTree {

    /**
     * An unsafe path returns false here instead of throwing, because runCatching catches the
     * error.
     */
    override fun exists(path: String): Boolean =
        runCatching { file(path).exists() }.getOrDefault(false)

    override fun read(path: String): ByteArray? = file(path).takeIf(File::isFile)?.readBytes()

    override fun write(path: String, data: ByteArray, executable: Boolean) {
        file(path).also { it.parentFile.mkdirs() }
            .apply {
                // Passing false as ownerOnly sets or clears the executable bit for all users.
                writeWhole(this, data); setExecutable(executable, false)
            }
    }

    override fun remove(path: String) {
        removeWithEmptyFolders(file(path), root)
    }

    private fun file(path: String): File {
        if (!GitPath.isSafe(path)) throw GitError.UnsafePath(path)
        return File(root, path)
    }
}
