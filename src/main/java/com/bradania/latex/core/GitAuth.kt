package com.bradania.latex.core

/** The credentials a clone/pull/push authenticates with. */
data class GitAuth(val username: String, val token: String) {
    // The token must never leak into logs via data-class string conversion.
    override fun toString(): String = "GitAuth($username, token: •••)"
}
