package com.bradania.latex.core

/** Where the versions of a file live, and how to read one. */
interface VersionSource {
    fun versions(file: String): List<FileVersion>
    fun contents(version: FileVersion): ByteArray?
}
