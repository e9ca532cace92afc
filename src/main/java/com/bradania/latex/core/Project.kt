package com.bradania.latex.core

import java.io.File

/**
 * One on-disk LaTeX project: just a directory. Identity is the directory's
 * absolute path.
 */
data class Project(val dir: File) {

    val name: String get() = dir.name

    /**
     * Absolute, not canonical: two paths to the same directory give two different ids.
     */
    val id: String get() = dir.absolutePath
}
