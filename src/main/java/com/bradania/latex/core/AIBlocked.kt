package com.bradania.latex.core

/// Why a request cannot be (or was not) offered an engine. Carried by
/// [AIRouting.Blocked].
enum class AIBlocked {
    /// This build does not offer the task on any engine.
    NOT_OFFERED,

    /// The task was routed to `thisDevice` and this phone cannot serve it.
    DEVICE_UNAVAILABLE,

    /// `ownKey` was chosen but there is no permitted, configured endpoint with
    /// the person's consent.
    NEEDS_SETUP,

    /// `ownComputer` was chosen but no paired computer takes the task.
    NEEDS_PAIRING,
}
