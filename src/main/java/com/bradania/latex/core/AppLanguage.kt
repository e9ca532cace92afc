package com.bradania.latex.core

import java.text.Collator
import java.util.Locale

/**
 * Languages the app localises into. [id] is the language tag; [endonym] is the
 * language's name written in itself.
 */
enum class AppLanguage(
    val id: String,
    val endonym: String,
) {
    AR("ar", "\u0627\u0644\u0639\u0631\u0628\u064A\u0629"),
    BN("bn", "\u09AC\u09BE\u0982\u09B2\u09BE"),
    CA("ca", "Català"),
    CS("cs", "\u010Ce\u0161tina"),
    DA("da", "Dansk"),
    DE("de", "Deutsch"),
    EL("el", "\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC"),
    EN("en", "English"),
    ES("es", "Espa\u00F1ol"),
    FI("fi", "Suomi"),
    FR("fr", "Fran\u00E7ais"),
    GU("gu", "\u0A97\u0AC1\u0A9C\u0AB0\u0ABE\u0AA4\u0AC0"),
    HE("he", "\u05E2\u05D1\u05E8\u05D9\u05EA"),
    HI("hi", "\u0939\u093F\u0928\u094D\u0926\u0940"),
    HR("hr", "Hrvatski"),
    HU("hu", "Magyar"),
    ID("id", "Bahasa Indonesia"),
    IT("it", "Italiano"),
    JA("ja", "\u65E5\u672C\u8A9E"),
    KN("kn", "\u0C95\u0CA8\u0CCD\u0CA8\u0CA1"),
    KO("ko", "\uD55C\uAD6D\uC5B4"),
    ML("ml", "\u0D2E\u0D32\u0D2F\u0D3E\u0D33\u0D02"),
    MR("mr", "\u092E\u0930\u093E\u0920\u0940"),
    MS("ms", "Bahasa Melayu"),
    NB("nb", "Norsk Bokm\u00E5l"),
    NL("nl", "Nederlands"),
    OR("or", "\u0B13\u0B21\u0B3C\u0B3F\u0B06"),
    PA("pa", "\u0A2A\u0A70\u0A1C\u0A3E\u0A2C\u0A40"),
    PL("pl", "Polski"),
    PT_BR("pt-BR", "Portugu\u00EAs (Brasil)"),
    PT_PT("pt-PT", "Portugu\u00EAs (Portugal)"),
    RO("ro", "Rom\u00E2n\u0103"),
    RU("ru", "\u0420\u0443\u0441\u0441\u043A\u0438\u0439"),
    SK("sk", "Sloven\u010Dina"),
    SL("sl", "Sloven\u0161\u010Dina"),
    SV("sv", "Svenska"),
    TA("ta", "\u0BA4\u0BAE\u0BBF\u0BB4\u0BCD"),
    TE("te", "\u0C24\u0C46\u0C32\u0C41\u0C17\u0C41"),
    TH("th", "\u0E44\u0E17\u0E22"),
    TR("tr", "T\u00FCrk\u00E7e"),
    UK("uk", "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430"),
    UR("ur", "\u0627\u0631\u062F\u0648"),
    VI("vi", "Ti\u1EBFng Vi\u1EC7t"),
    ZH_HANS("zh-Hans", "\u4E2D\u6587\uFF08\u7B80\u4F53\uFF09"),
    ZH_HANT("zh-Hant", "\u4E2D\u6587\uFF08\u7E41\u9AD4\uFF09"),
    ;

    val locale: Locale get() = Locale.forLanguageTag(id)

    /**
     * The website page for this language, optionally jumping to [fragment].
     */
    fun siteUrl(fragment: String? = null): String {
        val hash = fragment?.let { "#$it" }.orEmpty()
        return "https://vendor.example/$sitePath" + "latex/$hash"
    }

    /**
     * The guide page for this language and [platform], optionally at the
     * subpage [page] and scrolled to [anchor].
     */
    fun guideUrl(
        platform: String,
        page: String? = null,
        anchor: String? = null,
    ): String {
        val path = page?.let { "$it/" }.orEmpty()
        val hash = anchor?.let { "#$it" }.orEmpty()
        // The anchor follows the query string: page "setup", anchor "a" and platform "android" end
        // in "guide/setup/?platform=android#a".
        return "https://vendor.example/$sitePath" + "latex/guide/${path}?platform=$platform$hash"
    }

    /**
     * Where the website keeps this language: the root for English, a few
     * special paths, and the language id for the rest.
     */
    private val sitePath: String
        get() =
            when (this) {
                EN -> ""
                // These website paths differ from the ids, e.g. NB lives under "no/" and PT_BR
                // under "pt/".
                ZH_HANS -> "zh-hans/"
                ZH_HANT -> "zh-hant/"
                PT_BR -> "pt/"
                PT_PT -> "pt-pt/"
                NB -> "no/"
                else -> "$id/"
            }

    /** Whether the language is written right to left. */
    val rightToLeft: Boolean get() = this == AR || this == HE || this == UR

    companion object {
        /** The order a language picker shows them. */
        val pickerOrder: List<AppLanguage> by lazy {
            // Each id must equal an entry's id exactly or the first access throws; an entry left
            // out never appears in the picker.
            listOf(
                "id",
                "ms",
                "ca",
                "cs",
                "da",
                "de",
                "en",
                "es",
                "fr",
                "hr",
                "it",
                "hu",
                "nl",
                "nb",
                "pl",
                "pt-BR",
                "pt-PT",
                "ro",
                "sk",
                "sl",
                "fi",
                "sv",
                "vi",
                "tr",
                "el",
                "ru",
                "uk",
                "he",
                "ur",
                "ar",
                "mr",
                "hi",
                "bn",
                "pa",
                "gu",
                "or",
                "ta",
                "te",
                "kn",
                "ml",
                "th",
                "ko",
                "zh-Hans",
                "zh-Hant",
                "ja",
            ).map { of(it)!! }
        }

        fun of(id: String): AppLanguage? = AppLanguage.entries.firstOrNull { it.id == id }

        internal fun collated(): List<AppLanguage> {
            // Root-locale collation keeps the order independent of the device's language.
            val collator = Collator.getInstance(Locale.ROOT)
            return AppLanguage.entries.sortedWith { a, b -> collator.compare(a.endonym, b.endonym) }
        }

        /**
         * Moves the tags in [system] that match [chosen] to the front, or puts
         * [chosen]'s own id first where none match. Without a choice, [system]
         * is returned unchanged.
         */
        fun preferring(
            chosen: AppLanguage?,
            system: List<String>,
        ): List<String> {
            if (chosen == null) return system
            // partition keeps order: chosen FR with system ["en-US", "fr-CA", "fr"] gives
            // ["fr-CA", "fr", "en-US"]; with system ["en-US"] it gives ["fr", "en-US"].
            val (matching, rest) = system.partition { match(it) == chosen }
            return matching.ifEmpty { listOf(chosen.id) } + rest
        }

        /**
         * Resolves an operating system's ranking of the user's languages against the
         * ones we localise. The first matching system locale wins; English is the fallback.
         */
        fun resolve(preferred: List<String>): AppLanguage = preferred.firstNotNullOfOrNull(::match) ?: EN

        fun match(tag: String): AppLanguage? {
            // Underscore tags such as "pt_BR" match like "pt-BR".
            val normalised = tag.trim().replace('_', '-')
            if (normalised.isEmpty()) return null
            // of is case-sensitive, so "pt-BR" returns here while "PT-br" is resolved by the rules
            // below.
            of(normalised)?.let { return it }
            val parts = normalised.split('-').filter { it.isNotEmpty() }
            // Subtags are upper-cased so "zh-hant" and "zh-Hant" compare alike.
            val subtags = parts.drop(1).map { it.uppercase(Locale.ROOT) }
            // A tag of only separators leaves no parts and matches nothing. zh picks ZH_HANT for
            // script Hant or region TW, HK or MO unless Hans is also given: "zh_TW" gives ZH_HANT,
            // while "zh-Hans-HK" and plain "zh" give ZH_HANS. pt without region PT is PT_BR; nn
            // and no map to NB; the old codes in and iw map to ID and HE.
            return when (parts.firstOrNull()?.lowercase(Locale.ROOT) ?: return null) {
                "zh" ->
                    when {
                        "HANT" in subtags || subtags.any { it in setOf("TW", "HK", "MO") } ->
                            ZH_HANT.takeIf { "HANS" !in subtags } ?: ZH_HANS
                        else -> ZH_HANS
                    }
                "pt" -> if ("PT" in subtags) PT_PT else PT_BR
                "nb", "nn", "no" -> NB
                "in" -> ID
                "iw" -> HE
                else -> of(parts.first().lowercase(Locale.ROOT))
            }
        }

        /**
         * A locale for rendering numbers and dates: the user's own tag for
         * [language] where one matches, else [language]'s locale, with Latin
         * digits requested.
         */
        fun formattingLocale(
            language: AppLanguage,
            preferred: List<String>,
        ): Locale {
            // A matching tag keeps the user's region, e.g. "fr-CA" for FR; a tag that parses to no
            // language falls back to the language's own locale.
            val match =
                preferred.firstOrNull { match(it) == language }?.replace('_', '-')
                    ?.let(Locale::forLanguageTag)
                    ?.takeIf { it.language.isNotEmpty() }
                    ?: language.locale
            // If the builder rejects the locale, it is used without the Latin-digits keyword.
            return runCatching { Locale.Builder().setLocale(match).setUnicodeLocaleKeyword("nu", "latn").build() }
                .getOrDefault(match)
        }
    }
}
