package com.bradania.latex.core

import java.io.File

/** The git engine that yields the [GitRepository] for a folder. */
interface GitBackend {
    /** Clones [url] into [folder]. */
    fun clone(url: String, folder: File, auth: GitAuth?): GitRepository

    /**
     * Needs no URL or credentials, unlike clone, and uses only the folder.
     */
    fun create(folder: File): GitRepository

    fun open(folder: File): GitRepository?
}
