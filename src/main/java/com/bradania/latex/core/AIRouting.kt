package com.bradania.latex.core

/**
 * The outcome of routing an AI request: either a route to send it by, or the
 * reason it was blocked.
 */
sealed interface AIRouting {
    /** Send the request. [route] says how to reach the provider. */
    data class Ready(val route: AIRoute) : AIRouting

    /** Nothing was sent. [reason] says why. */
    data class Blocked(val reason: AIBlocked) : AIRouting
}
