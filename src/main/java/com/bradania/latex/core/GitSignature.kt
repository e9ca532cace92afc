package com.bradania.latex.core

/** A committer's name and address. */
data class GitSignature(val name: String, val email: String) {
    companion object {
        val FALLBACK = GitSignature(name = "Bradania for LaTeX", email = "")
    }
}
