package com.bradania.latex.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The model list for users in mainland China.
 *
 * Missing or malformed keys fall back to defaults and unknown keys are ignored;
 * a model entry missing any required field is dropped.
 */
data class MainlandAIConfig(
    val enabled: Boolean,
    val models: List<Model>,
    /** Terms that make [MainlandAIRules.withholds] hold back a text. */
    val blockedTerms: List<String> = emptyList(),
    val onlineNumber: String? = null,
    val termsUrl: String? = null,
    val reportUrl: String? = null,
    /**
     * The eligibility window, in days since the config was received. Past it the
     * config is no longer in force.
     */
    val maxAgeDays: Int = DEFAULT_MAX_AGE_DAYS,
) {
    data class Model(
        val provider: String,
        val service: String,
        val filing: String,
        val baseUrl: String,
        val dialect: OwnKeyProvider.Dialect,
        val models: List<String>,
    )

    companion object {
        const val DEFAULT_MAX_AGE_DAYS = 30

        fun decode(value: JsonElement?): MainlandAIConfig? {
            // A non-object yields null, not a disabled config, so callers can tell malformed input
            // from an explicit "enabled": false.
            if (value !is JsonObject) return null
            val rawModels = value["models"] as? JsonArray

            val models = rawModels.orEmpty().mapNotNull {
                val obj = it as? JsonObject ?: return@mapNotNull null
                // The key is spelled "baseURL". The URL is normalized first, and anything that is
                // not https drops the whole entry.
                val baseUrl = obj.text("baseURL")?.let { raw ->
                    OwnKeyProvider.normalizedBaseUrl(raw)
                }?.takeIf { url -> url.startsWith("https://") } ?: return@mapNotNull null
                // A missing dialect means "openai", but an unrecognized one drops the entry rather
                // than guessing.
                val dialect = OwnKeyProvider.Dialect.of(obj.text("dialect") ?: "openai")
                    ?: return@mapNotNull null
                // Non-string or blank names are skipped one by one; an entry left with no names is
                // dropped.
                val names = obj["models"].strings()
                if (names.isEmpty()) return@mapNotNull null
                Model(
                    provider = obj.text("provider") ?: return@mapNotNull null,
                    service = obj.text("service") ?: return@mapNotNull null,
                    filing = obj.text("filing") ?: return@mapNotNull null,
                    baseUrl = baseUrl, dialect = dialect, models = names,
                )
            }

            // A missing or non-boolean "enabled" (including the string "true") means disabled.
            // maxAgeDays falls back to 30 when missing or not a number, and 0 or negative becomes
            // 1.
            return MainlandAIConfig(
                enabled = value["enabled"].bool() ?: false,
                models = models,
                blockedTerms = value["blockedTerms"].strings(),
                onlineNumber = value.text("onlineNumber"),
                termsUrl = value.text("termsURL"),
                reportUrl = value.text("reportURL"),
                maxAgeDays = value["maxAgeDays"].maxAgeDays().coerceAtLeast(1),
            )
        }

        private fun kotlinx.serialization.json.JsonObject.text(name: String): String? =
            (this[name] as? JsonPrimitive)?.trimmedContent()

        private fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)
            ?.takeIf { !it.isString }?.booleanOrNull

        /**
         * Quoted numbers such as "7" are rejected, as are values outside Int range.
         */
        private fun JsonElement?.maxAgeDays(): Int = (this as? JsonPrimitive)
            ?.takeIf { !it.isString }?.intOrNull ?: DEFAULT_MAX_AGE_DAYS

        private fun JsonElement?.strings(): List<String> =
            (this as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { element ->
                (element as? JsonPrimitive)?.trimmedContent()
            }

        /** Trimmed content of a string primitive, or null if it is not a string or is blank. */
        private fun JsonPrimitive.trimmedContent(): String? =
            takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }
    }
}
