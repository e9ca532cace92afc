package com.bradania.latex.core

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.eclipse.jgit.api.TransportCommand
import org.eclipse.jgit.errors.NoRemoteRepositoryException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

/**
 * Works for any transport command and returns the same command for chaining.
 */
internal fun <C : TransportCommand<C, *>> C.signedIn(auth: GitAuth?): C {
    setTimeout(60) // seconds
    // The token goes in as the password. With null auth no credentials provider is set.
    auth?.let { setCredentialsProvider(UsernamePasswordCredentialsProvider(it.username, it.token)) }
    return this
}

/** Runs one git call and turns everything it can throw into a [GitError] carrying the cause. */
private inline fun <T> jgit(body: () -> T): T = try {
    body()
} catch (e: GitError) {
    throw e
} catch (e: Exception) {
    throw gitError(e)
}

/**
 * Sorts a failure by its cause chain and their messages into "no network", "password rejected",
 * "repository is gone" or a plain failure, so the user gets something to act on.
 */
fun gitError(e: Throwable): GitError {
    // The chain runs from the outermost throwable down to the root cause.
    val chain = generateSequence(e) { it.cause }.toList()
    val text = chain.mapNotNull { it.message }.joinToString(" ").lowercase()
    return when {
        // Checks run in order, so a chain with a network exception is Offline even if its text
        // mentions 401.
        chain.any { it is UnknownHostException || it is ConnectException || it is NoRouteToHostException || it is SocketTimeoutException } ->
            GitError.Offline()
        "not authorized" in text || "authentication" in text || "401" in text || "403" in text ->
            GitError.Authentication()
        // "404" also matches inside longer numbers in the text, since this is plain substring
        // matching.
        chain.any { it is NoRemoteRepositoryException } || "404" in text || "not found" in text ->
            GitError.NotFound()
        else -> GitError.Failed(e.message ?: e.javaClass.simpleName)
    }
}
