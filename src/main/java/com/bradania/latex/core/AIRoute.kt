package com.bradania.latex.core

/// A granted, servable engine, produced by [AIRouter.route] once every gate has
/// passed.
sealed interface AIRoute {
    /**
     * Each case fixes its own engine, so a route's engine always matches its case. Only OwnKey
     * carries extra data.
     */
    val engine: AIEngine

    /// Generate here, on this phone.
    data object ThisDevice : AIRoute { override val engine: AIEngine get() = AIEngine.THIS_DEVICE }

    /// Generate on the person's own paired computer.
    data object OwnComputer : AIRoute { override val engine: AIEngine get() = AIEngine.OWN_COMPUTER }

    /// Generate on the person's own endpoint, which the router has already found
    /// permitted, configured and consented to.
    data class OwnKey(val endpoint: OwnKeyEndpoint) : AIRoute { override val engine: AIEngine get() = AIEngine.OWN_KEY }
}
