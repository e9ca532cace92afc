package com.bradania.latex.core

import java.net.URI
import java.text.Normalizer
import java.util.Locale

/**
 * The applicability rules for [MainlandAIConfig] — pure, so the window, the scoping
 * and the content check are pinned by unit tests rather than discovered by accident.
 */
object MainlandAIRules {
    /**
     * DAY_MILLIS is Long, so maxAgeDays * DAY_MILLIS is Long math: 30 days gives 2_592_000_000 ms,
     * which would overflow Int.
     */
    private const val DAY_MILLIS = 86_400_000L

    /** Whether any of [regions] is mainland China (ISO 3166 code `CN`, case-insensitive). */
    fun isMainland(regions: Collection<String?>): Boolean =
        regions.any { it?.trim()?.uppercase(Locale.ROOT) == "CN" }

    /**
     * The in-force config at [nowMillis], or null. Any invalid state means unscoped:
     * disabled, no models, a missing, non-positive or future timestamp, or an
     * age beyond the window. Never partially applies.
     */
    fun inForce(config: MainlandAIConfig?, receivedAtMillis: Long?, nowMillis: Long): MainlandAIConfig? {
        if (config == null || !config.enabled || config.models.isEmpty()) return null
        // Zero or negative timestamps count as missing. An age exactly equal to the window is
        // still in force.
        val received = receivedAtMillis?.takeIf { it > 0 } ?: return null
        // A front-dated config lapses immediately rather than granting a free window.
        if (nowMillis < received || nowMillis - received > config.maxAgeDays * DAY_MILLIS) return null
        return config
    }

    /** Provider presets for the configured models, keyed `cn:<host><path>`. */
    fun providers(config: MainlandAIConfig): List<OwnKeyProvider> = config.models.map { model ->
        val host = OwnKeyEndpoint.hostOf(model.baseUrl)
        // An unparseable URL gives an empty path, so the id is just the host. The path separates
        // two presets on one host.
        val path = runCatching { URI(model.baseUrl).rawPath }.getOrNull().orEmpty()
        OwnKeyProvider(
            id = "cn:$host$path",
            name = model.provider,
            dialect = model.dialect,
            baseUrl = model.baseUrl,
            suggestedModels = model.models,
            keyPage = null,
            filedService = model.service,
            filingNumber = model.filing,
        )
    }

    /** Whether an endpoint may be contacted at all under the given config. */
    fun permits(endpoint: OwnKeyEndpoint, config: MainlandAIConfig): Boolean =
        config.models.any {
            // Exact match on all three fields: a listed host with an unlisted model is refused.
            it.baseUrl == endpoint.baseUrl &&
                it.dialect == endpoint.dialect &&
                endpoint.model in it.models
        }

    /** Whether [text] touches a blocked term (NFKC-normalized, case-insensitive). */
    fun withholds(text: String, config: MainlandAIConfig): Boolean {
        // With no terms nothing is withheld, and normalization is skipped.
        if (config.blockedTerms.isEmpty()) return false
        // Both sides get the same NFKC and lowercase treatment, so full-width or case variants
        // still match. Matching is by substring.
        val haystack = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        return config.blockedTerms.any { term ->
            haystack.contains(Normalizer.normalize(term, Normalizer.Form.NFKC).lowercase(Locale.ROOT))
        }
    }
}
