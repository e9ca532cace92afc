/*
 * Records one changed path and how it changed.
 */
package com.bradania.latex.core

data class GitChange(val path: String, val kind: Kind) {
    /**
     * Each kind carries its lowercase text form.
     */
    enum class Kind(val wire: String) { ADDED("added"), MODIFIED("modified"), DELETED("deleted") }
}
