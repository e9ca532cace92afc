package com.bradania.latex.core

/**
 * The writable view of a synced project the Git engine operates on: reading and writing project
 * files by relative path.
 */
interface GitWorkingTree {
    fun exists(path: String): Boolean

    fun read(path: String): ByteArray?

    /**
     * GitSync removes a path instead of writing it when the merged file is null.
     */
    fun write(path: String, data: ByteArray, executable: Boolean)

    fun remove(path: String)
}
