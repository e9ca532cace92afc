package com.bradania.latex.core

/**
 * The message is the status then the code, for example "401 session_invalid".
 */
class BradaniaApiError(
    val status: Int,
    val code: String,
    /** Seconds to wait before the next attempt, when the server sent one. */
    val retryAfter: Int? = null,
    /** The server's human-readable reason, when it sent one. */
    val reason: String? = null,
) : Exception("$status $code") {
    /** The verified session lapsed (401 + `session_invalid`). */
    val sessionEnded get() = status == 401 && code == "session_invalid"
}
