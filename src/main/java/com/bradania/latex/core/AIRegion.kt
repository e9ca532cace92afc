package com.bradania.latex.core

/// The region a build ships for, folded into one value the router consults:
/// [mainland] (whether this is a Mainland build), [storeBuild] (whether it is a
/// store build), and a loader for the Mainland [rules].
class AIRegion(
    val mainland: Boolean,
    val storeBuild: Boolean,
    private val rules: () -> MainlandAIConfig? = { null },
) {
    /// The Mainland rules that must actually be enforced — present only on a
    /// Mainland build that is not a store build. Everywhere else the loader is
    /// not called.
    val mainlandRules: MainlandAIConfig?
        get() = if (mainland && !storeBuild) rules() else null

    // With mainland false, mainlandRules is always null here, so the default loader is never
    // called.
    companion object {
        /// A build outside the Mainland: no Mainland rules apply.
        val ELSEWHERE: AIRegion = AIRegion(mainland = false, storeBuild = true)
    }
}
