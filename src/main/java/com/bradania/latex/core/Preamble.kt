package com.bradania.latex.core

/**
 * Reads the packages, document class and language of a LaTeX source from its preamble,
 * with comments masked out.
 */
object Preamble {

    /**
     * Whether the preamble loads [pkg], either itself or through the document class or
     * another package known to load it.
     */
    fun loads(text: String, pkg: String): Boolean {
        val preamble = preambleOf(TeXSource.masked(text))
        val loaded = usepackage.findAll(preamble)
            .flatMap { it.groupValues[1].split(',').map(String::trim) }.toSet()
        if (pkg in loaded) return true
        // A package with no rule counts only when named directly.
        val (classes, imports) = loadedBy[pkg] ?: return false
        // The first class match decides: graphicx is loaded under \documentclass{beamer}.
        if (documentclass.find(preamble)?.groupValues?.get(1)?.trim() in classes) return true
        // One level only: a package that loads one of these importers is not followed.
        return loaded.any { it in imports }
    }

    /** The text with `\usepackage{pkg}` on a new line at [insertionPoint], or null without a document class. */
    fun adding(text: String, pkg: String): String? =
        insertionPoint(text)?.let { cut -> text.substring(0, cut) + "\n\\usepackage{$pkg}" + text.substring(cut) }

    /**
     * The end of the line holding the last package load after the document class, or the
     * class itself when no package follows it; null without a document class.
     */
    fun insertionPoint(text: String): Int? {
        // Offsets from the masked text cut the original, so masking must keep every position.
        val preamble = preambleOf(TeXSource.masked(text))
        val documentClass = documentclass.find(preamble)
            ?: return null
        // Searching from the class end skips packages loaded before \documentclass.
        val last = usepackage.findAll(preamble, documentClass.range.last + 1).lastOrNull()
        return TeXSource.lineEnd(text, (last ?: documentClass).range.last + 1)
    }

    private fun preambleOf(masked: String): String {
        // Without \begin{document} the whole text is treated as preamble.
        val end = masked.indexOf("\\begin{document}")
        return if (end < 0) masked else masked.substring(0, end)
    }

    /**
     * The BCP 47 tag of the document's language, taken from `polyglossia`, then `babel`, then
     * the document class or a CJK package, or null when none names one.
     */
    fun language(text: String): String? {
        val preamble = preambleOf(TeXSource.masked(text))
        // The last \setmainlanguage or \setdefaultlanguage is the one in effect.
        val setLanguage = polyglossia.findAll(preamble).lastOrNull()
        if (setLanguage != null) {
            val name = setLanguage.groupValues[2].trim()
            val variant = options(setLanguage.groupValues[1]).firstOrNull { it.startsWith("variant=") }
                ?.removePrefix("variant=")
            // variant=british with english looks up britishenglish, giving en-GB; an unknown pair
            // falls back to the name.
            variant?.let { tag("$it$name")?.let { tag -> return tag } }
            // An unknown name gives null here; babel and the class are not consulted.
            return tag(name)
        }

        val loads = usepackage.findAll(preamble).map { found ->
            val options = options(found.value.substringAfter('[', "").substringBefore(']', ""))
            options to found.groupValues[1].split(',').map(String::trim)
        }.toList()
        val packages = loads.flatMap { it.second }.toSet()
        val documentClass = documentclass.find(preamble)

        // The last load of babel is the one in effect.
        loads.lastOrNull { "babel" in it.second }?.let { (options, _) ->
            options.firstOrNull { it.startsWith("main=") }?.let { return tag(it.removePrefix("main=")) }
            // Babel's last language option is the main language, so the last known one wins.
            options.mapNotNull { tag(it) }.lastOrNull()?.let { return it }
            // Class options reach babel as global options: \documentclass[ngerman]{article} gives
            // de.
            documentClass?.let { found ->
                found.value.substringAfter('[', "").substringBefore(']', "")
                    .split(',').mapNotNull { tag(it.trim()) }.lastOrNull()?.let { return it }
            }
        }

        val documentClassName = documentClass?.groupValues?.get(1)?.trim()
        if (documentClassName != null) {
            when {
                // Reached when no babel option named a known language.
                documentClassName in japaneseClasses || documentClassName.startsWith("ltjs")
                    || documentClassName.startsWith("bxjs") || documentClassName.startsWith("jlreq") -> return "ja"
                documentClassName.startsWith("ctex") -> return "zh-Hans"
            }
        }

        // A Japanese, Chinese or Korean support package still implies the language.
        if (packages.any { it == "luatexja" || it == "zxjatype" || it == "luatexja-preset" }) return "ja"
        if ("ctex" in packages || "xeCJK" in packages) return "zh-Hans"
        if ("kotex" in packages) return "ko"
        return null
    }

    /** A comma-separated option list, trimmed, without empty entries. */
    private fun options(list: String): List<String> = list.split(',').map(String::trim).filter(String::isNotEmpty)

    /** A `babel` or `polyglossia` language name to its BCP 47 tag. */
    private fun tag(name: String): String? = babelTags[name.lowercase()]

    private val japaneseClasses = setOf(
        "jsarticle", "jsbook", "jsreport", "jarticle", "jbook", "jreport",
        "ujarticle", "ujbook", "ujreport", "tarticle", "tbook", "treport", "jlreq",
    )

    /** Language names as `babel` and `polyglossia` spell them, to BCP 47 tags. */
    private val babelTags = mapOf(
        "english" to "en", "american" to "en-US", "usenglish" to "en-US", "americanenglish" to "en-US",
        "british" to "en-GB", "ukenglish" to "en-GB", "britishenglish" to "en-GB",
        "australian" to "en-AU", "canadian" to "en-CA", "newzealand" to "en-NZ",
        "german" to "de", "ngerman" to "de", "austrian" to "de-AT", "naustrian" to "de-AT",
        "swissgerman" to "de-CH", "nswissgerman" to "de-CH",
        "french" to "fr", "francais" to "fr", "acadian" to "fr-CA", "canadien" to "fr-CA",
        "spanish" to "es", "mexican" to "es-MX", "italian" to "it",
        "portuguese" to "pt-PT", "portuges" to "pt-PT", "brazil" to "pt-BR",
        "brazilian" to "pt-BR", "brazilianportuguese" to "pt-BR",
        "dutch" to "nl", "flemish" to "nl-BE",
        "swedish" to "sv", "danish" to "da", "norsk" to "nb", "norwegian" to "nb",
        "bokmal" to "nb", "nynorsk" to "nn", "finnish" to "fi",
        "polish" to "pl", "czech" to "cs", "slovak" to "sk", "slovene" to "sl",
        "slovenian" to "sl", "croatian" to "hr", "serbian" to "sr",
        "hungarian" to "hu", "magyar" to "hu", "romanian" to "ro",
        "russian" to "ru", "ukrainian" to "uk", "bulgarian" to "bg",
        "greek" to "el", "turkish" to "tr",
        "catalan" to "ca", "basque" to "eu", "galician" to "gl",
        "estonian" to "et", "latvian" to "lv", "lithuanian" to "lt", "icelandic" to "is",
        "irish" to "ga", "welsh" to "cy",
        "hebrew" to "he", "arabic" to "ar", "farsi" to "fa", "persian" to "fa", "urdu" to "ur",
        "hindi" to "hi", "bengali" to "bn", "marathi" to "mr", "tamil" to "ta", "telugu" to "te",
        "kannada" to "kn", "malayalam" to "ml", "gujarati" to "gu", "punjabi" to "pa", "odia" to "or",
        "thai" to "th", "vietnamese" to "vi", "indonesian" to "id", "bahasa" to "id",
        "bahasai" to "id", "malay" to "ms", "bahasam" to "ms",
        "korean" to "ko", "japanese" to "ja", "chinese" to "zh-Hans",
        "afrikaans" to "af", "albanian" to "sq",
    )

    // For a package: the document classes that load it, then the packages that load it.
    private val loadedBy: Map<String, Pair<Set<String>, Set<String>>> = mapOf(
        "graphicx" to (setOf("beamer", "acmart", "elsarticle") to
            setOf("graphics", "pdfpages", "adjustbox", "overpic", "graphbox", "svg", "mwe", "subfigure")),
        "booktabs" to (setOf("acmart") to emptySet<String>()),
    )

    /**
     * Option brackets can't hold ']' and braces can't hold '}', so nested groups don't match.
     */
    private val usepackage = Regex("""\\(?:usepackage|RequirePackage)\s*(?:\[[^\]]*])?\s*\{([^}]*)}""")
    private val documentclass = Regex("""\\document(?:class|style)\s*(?:\[[^\]]*])?\s*\{([^}]*)}""")
    /**
     * Group 1 is empty without options, which options() turns into an empty list.
     */
    private val polyglossia = Regex("""\\set(?:default|main)language\s*(?:\[([^\]]*)])?\s*\{([^}]*)}""")
}
