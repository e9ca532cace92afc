/*
 * Git failures form one sealed exception family, each subtype fixing its message, so callers can
 * branch exhaustively by kind.
 */
package com.bradania.latex.core

sealed class GitError(message: String) : Exception(message) {
    class Offline : GitError("offline")
    class Authentication : GitError("authentication")
    class BusyRepository : GitError("busy repository")
    class NotFound : GitError("not found")
    /**
     * These cases reuse their carried text as the message.
     */
    class Rejected(val reason: String) : GitError(reason)
    class Failed(val detail: String) : GitError(detail)
    class UnsafePath(val path: String) : GitError("unsafe path: $path")
}
