package com.bradania.latex.core

/// Where an AI request's compute lives. Each engine has a persisted [wire]
/// value. Nothing here performs a request.
enum class AIEngine(val wire: String) {
    /// The default: runs on this phone.
    THIS_DEVICE("thisDevice"),

    /// A person's own paired computer.
    OWN_COMPUTER("ownComputer"),

    /// The person's own key and endpoint (see [AIRegion] for where it is
    /// permitted).
    OWN_KEY("ownKey");

    /**
     * Both null and an unrecognised string resolve to THIS_DEVICE, so reading a stored choice
     * never throws.
     */
    companion object {
        /// Resolves a persisted wire value. An unknown value degrades to the
        /// on-device default.
        fun of(wire: String?): AIEngine = values().firstOrNull { it.wire == wire } ?: THIS_DEVICE
    }
}
