package com.bradania.latex.core

/**
 * Supplies the token used for compiling.
 *
 * The core never knows how a token is obtained or where it is kept. It only
 * ever asks.
 */
fun interface TokenSource {
    /** @param refresh true to ask for a fresh token instead of the previous one. */
    suspend fun token(refresh: Boolean): CompileToken
}
