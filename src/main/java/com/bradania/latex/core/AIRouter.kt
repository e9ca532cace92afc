package com.bradania.latex.core

/// Decides where an AI call may go. [route] is the only place that builds an
/// [AIRoute]. It is a pure function of the settings, the region, the task and
/// the injected reachability checks, so it is tested with every fact supplied.
class AIRouter(
    /// The person's own engine, provider and consent choices.
    val settings: OwnKeySettings,
    /// This build's region.
    val region: AIRegion,
    /// Whether the person's own computer takes a task. `null` in a build without
    /// one, in which case `ownComputer` is not offered.
    private val computer: ((AITask) -> Boolean)? = null,
    /// Whether this phone can run the task on-device.
    private val device: (AITask) -> Boolean,
) {
    /// The engines a build offers at all, in choice order. `ownComputer` is
    /// listed only when a [computer] check is present.
    val engines: List<AIEngine>
        get() = AIEngine.values().filter {
            // The filter keeps enum order. The result is THIS_DEVICE, OWN_COMPUTER, OWN_KEY, or
            // the same without OWN_COMPUTER.
            !(it == AIEngine.OWN_COMPUTER && computer == null)
        }

    /// The provider list for this build's region — the Mainland providers from
    /// the enforced rules (none if there are no rules), or every preset outside
    /// the Mainland.
    val providers: List<OwnKeyProvider>
        get() = if (region.mainland) {
            // A Mainland store build enforces no rules, so it gets no providers at all.
            region.mainlandRules?.let { MainlandAIRules.providers(it) } ?: emptyList()
        } else {
            OwnKeyProvider.PRESETS
        }

    /// Whether any offered engine can serve [task].
    fun isOffered(task: AITask): Boolean = engines.any { offers(it, task) }

    /// Whether [engine] can serve [task] **in this build**.
    fun offers(engine: AIEngine, task: AITask): Boolean = when {
        // This is checked first, so OWN_COMPUTER is refused in every region when no computer check
        // was supplied.
        engine !in engines -> false
        // Outside the Mainland every offered engine serves every task, generative or not.
        !region.mainland -> true
        // On a Mainland build the device and computer engines serve only
        // non-generative work; ownKey needs enforced Mainland rules.
        engine == AIEngine.THIS_DEVICE || engine == AIEngine.OWN_COMPUTER -> !task.generative
        // On the Mainland, ownKey is offered even for generative tasks once rules are enforced.
        // The endpoint itself is judged later by permits.
        engine == AIEngine.OWN_KEY -> region.mainlandRules != null
        else -> false
    }

    /// Whether the person's own computer is offered for [task] and takes it.
    fun computerTakes(task: AITask): Boolean {
        if (!offers(AIEngine.OWN_COMPUTER, task)) return false
        // offers already rules out a null check, so this only unwraps it.
        val callback = computer ?: return false
        return callback(task)
    }

    /// The person's chosen engine if it can serve [task], otherwise the first
    /// offered engine that can, or `thisDevice` if none can.
    fun engine(task: AITask): AIEngine {
        val chosen = settings.engine
        if (offers(chosen, task)) return chosen
        return engines.firstOrNull { offers(it, task) } ?: AIEngine.THIS_DEVICE
    }

    /// The configured, permitted endpoint, or `null`. Shared by [route] and
    /// [localEndpoint].
    val configuredEndpoint: OwnKeyEndpoint?
        get() {
            // The provider must come from this region's list. Permission is checked last, against
            // the resolved endpoint.
            val provider = settings.provider(providers) ?: return null
            val endpoint = settings.endpoint(provider) ?: return null
            return if (permits(endpoint)) endpoint else null
        }

    /// Whether an endpoint is permitted in this region. On a Mainland build it
    /// must pass the enforced rules; without rules nothing is permitted there.
    fun permits(endpoint: OwnKeyEndpoint): Boolean {
        if (!region.mainland) return true
        val rules = region.mainlandRules ?: return false
        return MainlandAIRules.permits(endpoint, rules)
    }

    /// Whether the person has given consent for [endpoint]. On a Mainland build
    /// the accepted terms must also match the current terms URL.
    fun hasConsent(endpoint: OwnKeyEndpoint): Boolean {
        if (!settings.hasConsent(endpoint.host)) return false
        if (!region.mainland) return true
        // When the terms URL changes, an earlier grant stops counting until recordConsent stores
        // the new URL.
        return settings.acceptedTerms == (region.mainlandRules?.termsUrl ?: "")
    }

    /// Records the per-host grant and, on a Mainland build, the current terms.
    fun recordConsent(endpoint: OwnKeyEndpoint) {
        settings.recordConsent(endpoint.host)
        // This stores the value hasConsent compares against on later routes.
        if (region.mainland) settings.acceptedTerms = region.mainlandRules?.termsUrl ?: ""
    }

    /// Resolves [task] to the route it may take, or the reason it is held back.
    fun route(task: AITask): AIRouting {
        // This runs before the chosen engine is looked at, so NOT_OFFERED wins over the setup or
        // pairing reasons.
        if (!isOffered(task)) return AIRouting.Blocked(AIBlocked.NOT_OFFERED)
        return when (engine(task)) {
            AIEngine.THIS_DEVICE ->
                if (device(task)) AIRouting.Ready(AIRoute.ThisDevice)
                else AIRouting.Blocked(AIBlocked.DEVICE_UNAVAILABLE)
            AIEngine.OWN_COMPUTER ->
                if (computerTakes(task)) AIRouting.Ready(AIRoute.OwnComputer)
                else AIRouting.Blocked(AIBlocked.NEEDS_PAIRING)
            AIEngine.OWN_KEY -> {
                // configuredEndpoint has already applied permits. A permitted but unconsented
                // endpoint still yields NEEDS_SETUP.
                val endpoint = configuredEndpoint
                if (endpoint != null && hasConsent(endpoint)) AIRouting.Ready(AIRoute.OwnKey(endpoint))
                else AIRouting.Blocked(AIBlocked.NEEDS_SETUP)
            }
        }
    }

    /// Whether the enforced Mainland rules withhold [text]; `false` where no
    /// rules are enforced.
    fun withholds(text: String): Boolean {
        // With no enforced rules, text is never withheld, including on Mainland store builds.
        val rules = region.mainlandRules ?: return false
        return MainlandAIRules.withholds(text, rules)
    }

    /// The configured endpoint if it is on the local network and consented to,
    /// or `null`. Generative tasks on a Mainland build always get `null`.
    fun localEndpoint(task: AITask): OwnKeyEndpoint? {
        // This is checked before any lookup, so a Mainland generative task never gets an endpoint,
        // even a consented local one.
        if (region.mainland && task.generative) return null
        val endpoint = configuredEndpoint ?: return null
        // Both conditions must hold. A consented remote endpoint or an unconsented local one gives
        // null.
        if (!endpoint.onLocalNetwork || !hasConsent(endpoint)) return null
        return endpoint
    }
}
