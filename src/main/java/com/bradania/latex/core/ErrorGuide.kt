package com.bradania.latex.core

object ErrorGuide {

    /**
     * The language the first launch should speak: [AppLanguage.resolve] over what the device
     * reports.
     */
    fun preferredLanguage(preferred: List<String>): AppLanguage = AppLanguage.resolve(preferred)

    data class Explanation(
        /** Stable key ("missing_begin_document"). */
        val key: String,
        /** What the engine is actually objecting to, in plain language. */
        val what: String,
        /** How to fix it. Both texts carry the offending name when there is one ({name}). */
        val fix: String,
    )

    /**
     * Explain [message] in [language], or null when no rule recognizes it or the first rule that
     * does has no text.
     */
    fun explain(message: String, language: AppLanguage): Explanation? {
        for (rule in rules) {
            // find matches anywhere in the message, and the rules are tried in list order.
            val match = rule.regex.find(message) ?: continue
            // Only rules with a capture group fill {name}. "File `foo.sty' not found" gives
            // "foo.sty", and "Double subscript" gives "subscript". Rules without a group get an
            // empty name.
            val name = if (match.groups.size > 1) match.groups[1]?.value.orEmpty() else ""
            // When the first matching rule has no text in this language, the result is null and
            // later rules are not tried.
            val text = Texts.of(language).errorText(rule.key) ?: return null
            return Explanation(rule.key, text.what.replace("{name}", name), text.fix.replace("{name}", name))
        }
        return null
    }

    class Text(val what: String, val fix: String)

    class Rule(val key: String, pattern: String) {
        /**
         * Matching ignores case, so the patterns need not follow the engine's capitalisation.
         */
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
    }

    /** Ordered: the first pattern that matches wins, so the specific ones must come first. */
    val rules = listOf(
        Rule("unicode_not_set_up", "Unicode character (.) .*not set up"),
        Rule("file_not_found", """File [`']([^']+)' not found"""),
        Rule("environment_undefined", """Environment (\S+) undefined"""),
        Rule("begin_end_mismatch", """\\begin\{([^}]+)\} on input line \d+ ended by \\end"""),
        Rule("undefined_control_sequence", "Undefined control sequence"),
        Rule("missing_dollar", """Missing \$ inserted"""),
        Rule("missing_brace", """Missing \} inserted|Runaway argument|File ended while scanning|Paragraph ended before"""),
        Rule("extra_brace", """Too many \}'s|Extra \}, or forgotten"""),
        Rule("missing_begin_document", """Missing \\begin\{document\}"""),
        Rule("misplaced_alignment", "Misplaced alignment tab character"),
        Rule("double_script", "Double (superscript|subscript)"),
        Rule("no_line_to_end", "There's no line here to end"),
        Rule("option_clash", """Option clash for package (\S+)"""),
        Rule("already_defined", """Command (\\\S+) already defined"""),
        Rule("font_not_found", """The font \"?([^\"]+?)\"? cannot be found"""),
        Rule("missing_number", "Missing number, treated as zero|Illegal unit of measure"),
        Rule("capacity_exceeded", "TeX capacity exceeded"),
        Rule("emergency_stop", "Emergency stop"),
    )
}
