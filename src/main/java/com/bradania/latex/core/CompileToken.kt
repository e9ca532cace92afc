/*
 * Holds a token string with its plan, expiry instant and servers.
 */
package com.bradania.latex.core

import java.time.Instant

data class CompileToken(
    val token: String,
    val plan: String,
    val expiresAt: Instant,
    val servers: List<String>,
)
