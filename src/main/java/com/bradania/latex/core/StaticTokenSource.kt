package com.bradania.latex.core

import java.time.Instant

/**
 * Hands out the token it was constructed with, never expiring and valid for
 * a single server.
 */
class StaticTokenSource(token: String, server: String, plan: String = "pro") : TokenSource {
    /**
     * Instant.MAX as the expiry means the token never expires, and it is valid only for the one
     * given server.
     */
    private val value = CompileToken(
        token,
        plan,
        Instant.MAX,
        listOf(server),
    )

    /**
     * `refresh` is ignored; the same token is returned every time.
     */
    override suspend fun token(refresh: Boolean) = value
}
