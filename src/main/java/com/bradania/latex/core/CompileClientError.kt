package com.bradania.latex.core

/** Anything that can stop a compile on the client side. */
sealed class CompileClientError(message: String) : Exception(message) {
    data object NoServerReachable : CompileClientError("no server reachable")

    data object InvalidResponse : CompileClientError("invalid response")

    /**
     * The exception message holds only status and code; detail, upgrade and retryAfter stay
     * fields.
     */
    data class Refused(
        val status: Int,
        val code: String,
        val detail: String,
        val upgrade: String?,
        val retryAfter: Int?,
    ) : CompileClientError(message = "$status $code")
}
