package com.bradania.family

object FamilyText {
    /**
     * Candidate localization keys for a language preference, most specific
     * first: the script/region form, then the bare language.
     *
     *  - aliases normalize first: `in` -> `id`, `iw` -> `he`, `nn`/`no` -> `nb`
     *  - Chinese: `zh` with Hant/TW/HK/MO and without Hans -> `zh-Hant`,
     *    otherwise `zh-Hans`
     *  - Portuguese: `pt` with a PT region -> `pt-PT`, otherwise `pt-BR`
     *  - other languages yield only the bare language
     */
    fun languageKeys(tag: String): List<String> {
        // Underscores count as separators, so "pt_PT" and "pt-PT" give the same keys. Empty
        // segments from doubled separators are dropped.
        val parts = tag.replace('_', '-').split('-').filter { it.isNotEmpty() }
        val rawLanguage = parts.firstOrNull() ?: return emptyList()
        val language = when (rawLanguage.lowercase()) {
            "in" -> "id"
            "iw" -> "he"
            "nn", "no" -> "nb"
            else -> rawLanguage.lowercase()
        }
        val subtags = parts.drop(1)
        val specificKey = when (language) {
            "zh" -> {
                // A Hant script or a TW, HK or MO region selects Traditional, unless Hans is also
                // present. For example, "zh-Hans-HK" gives ["zh-Hans", "zh"].
                val hasHant = subtags.any { it.equals("Hant", true) } ||
                    subtags.any { it.uppercase() in setOf("TW", "HK", "MO") }
                val hasHans = subtags.any { it.equals("Hans", true) }
                when {
                    hasHant && !hasHans -> "zh-Hant"
                    else -> "zh-Hans"
                }
            }
            "pt" -> {
                if (subtags.any { it.uppercase() == "PT" }) "pt-PT" else "pt-BR"
            }
            else -> null
        }
        // Other languages give a single key, for example "iw_IL" gives ["he"]. A blank tag gives
        // an empty list.
        return listOfNotNull(specificKey, language)
    }
}
