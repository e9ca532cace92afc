/*
 * Checks project-relative paths taken from a git tree, rejecting empty, absolute, backslashed or
 * NUL-containing ones.
 */
package com.bradania.latex.core

/** Validation of project-relative paths taken from a git tree. */
object GitPath {
    fun isSafe(path: String): Boolean {
        if (path.isEmpty() || path.startsWith("/") || path.contains('\\') || '\u0000' in path) {
            return false
        }
        // Segments are lowercased and lose trailing dots and spaces first, so "x/.GIT." fails like
        // ".git".
        return path.split('/').all { segment ->
            val folded = segment.lowercase().trimEnd('.', ' ')
            folded.isNotEmpty() && folded != "." && folded != ".." && folded != ".git"
        }
    }
}
