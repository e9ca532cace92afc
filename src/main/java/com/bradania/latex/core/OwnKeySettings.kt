package com.bradania.latex.core

/**
 * The durable state of the user's own-API-key engine: which engine is active, which provider
 * is in use, what was typed for it, the stored secret, and the Mainland terms acceptance.
 */
class OwnKeySettings(private val store: SettingsStore, val secrets: SecretStore) {

    companion object {
        const val ENGINE_KEY = "latex.ai.engine"
        const val PROVIDER_KEY = "latex.ai.provider"
        const val TERMS_KEY = "latex.ai.mainlandTerms"
        fun modelKey(provider: String) = "latex.ai.model.$provider"
        fun typedUrlKey(provider: String) = "latex.ai.url.$provider"
        fun consentKey(host: String) = "latex.ai.consent.$host"
        /**
         * One secret per provider id, so keys for different providers never overwrite each other.
         */
        fun secretName(provider: OwnKeyProvider) = "ai.${provider.id}"
    }

    var engine: AIEngine
        get() = AIEngine.of(store.string(ENGINE_KEY))
        set(value) = store.putString(ENGINE_KEY, value.wire)

    /** The active provider's id, or null when none is chosen. */
    var providerId: String?
        get() = store.string(PROVIDER_KEY)
        set(value) = store.putString(PROVIDER_KEY, value)

    fun provider(providers: List<OwnKeyProvider>): OwnKeyProvider? {
        val id = providerId ?: return null
        // A stored id that is no longer in the given list also yields null.
        return providers.firstOrNull { it.id == id }
    }

    // Per-provider model & Base URL — each provider remembers its own, so switching never
    // clobbers what was typed for another. A remembered model that a provider has since
    // retired (see [OwnKeyProvider.retiredModels]) migrates to its successor here.
    fun model(provider: OwnKeyProvider): String =
        store.string(modelKey(provider.id))
            ?.takeIf { it.isNotEmpty() }
            ?.let { provider.retiredModels[it] ?: it }
            ?: provider.suggestedModels.firstOrNull().orEmpty()
    /**
     * The model is trimmed on save; the typed URL below is kept as typed and only normalised when
     * baseUrl reads it.
     */
    fun setModel(model: String, provider: OwnKeyProvider) =
        store.putString(modelKey(provider.id), model.trim())

    fun typedUrl(provider: OwnKeyProvider): String = store.string(typedUrlKey(provider.id)).orEmpty()
    fun setTypedUrl(text: String, provider: OwnKeyProvider) =
        store.putString(typedUrlKey(provider.id), text)

    /** The provider's own URL, or else the typed one. */
    fun baseUrl(provider: OwnKeyProvider): String? =
        provider.baseUrl ?: OwnKeyProvider.normalizedBaseUrl(typedUrl(provider))

    /**
     * An empty stored secret counts as no key.
     */
    fun key(provider: OwnKeyProvider): String? =
        secrets.get(secretName(provider))?.takeIf { it.isNotEmpty() }

    fun setKey(key: String?, provider: OwnKeyProvider) {
        val trimmed = key?.trim()
        // A null, empty or whitespace-only key deletes the secret instead of storing a blank one.
        if (trimmed.isNullOrEmpty()) secrets.remove(secretName(provider)) else secrets.put(secretName(provider), trimmed)
    }

    /**
     * Everything to send, resolved for the active provider — or null when anything required
     * is missing (no Base URL, no model, or — for a provider that needs one — no stored key).
     */
    fun endpoint(provider: OwnKeyProvider): OwnKeyEndpoint? {
        val base = baseUrl(provider) ?: return null
        // Empty when nothing is stored and the provider suggests no model.
        val model = model(provider).ifEmpty { return null }
        // A key is read only for providers that take one, so a leftover key is never sent to a
        // provider that doesn't.
        val stored = if (provider.takesKey) key(provider) else null
        if (provider.needsKey && stored == null) return null
        return OwnKeyEndpoint(provider.dialect, base, model, stored, provider.name)
    }

    /**
     * Only the exact value "true" counts as consent.
     */
    fun hasConsent(host: String): Boolean = store.string(consentKey(host)) == "true"
    fun recordConsent(host: String) = store.putString(consentKey(host), "true")
    fun revokeConsent(host: String) = store.putString(consentKey(host), null)

    /** The accepted Mainland terms, or null until they're accepted. */
    var acceptedTerms: String?
        get() = store.string(TERMS_KEY)
        set(value) = store.putString(TERMS_KEY, value)
}
