package com.bradania.latex.ui

/**
 * Spell checking for a given language.
 */
interface SpellChecker {
    /** The subset of [words] that the checker does not recognise in [language]. */
    suspend fun misspelled(words: Set<String>, language: String): Set<String>

    /** Candidate corrections for a single word. */
    suspend fun suggestions(word: String, language: String): List<String>

    /** Whether this checker's English is fixed; false unless an implementation says so. */
    val fixedEnglish: Boolean get() = false
}
