package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.SpellCheck
import com.bradania.latex.core.SpellCheck.Word
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Spell checks text in a given [language], or reports nothing when it has none. */
class SpellModel(private val checker: SpellChecker, private val scope: CoroutineScope) {

    var misspelled by mutableStateOf<List<Pair<Word, String>>>(emptyList())
        private set

    /** Cached answers, cleared when the language changes. */
    private val known = HashMap<String, Boolean>()
    private val corrections = HashMap<String, List<String>>()
    private var language: String? = null
    private var job: Job? = null

    /** Re‑checks after a pause, off‑main, and only asks about words it has not seen. */
    fun check(text: String, language: String?) {
        // Cancelling here also aborts a check still waiting in its delay, so rapid typing only
        // ever applies the latest text.
        job?.cancel()
        // Cached answers belong to one language, so a change of language empties both caches.
        if (language != this.language) {
            this.language = language
            known.clear(); corrections.clear()
        }
        if (language == null) { misspelled = emptyList(); return }

        job = scope.launch {
            delay(STILL_MS)
            val words = withContext(Dispatchers.Default) {
                SpellCheck.words(text).map { it to it.of(text) }
            }
            val unknown = words.map { it.second }.toSet() - known.keys
            if (unknown.isNotEmpty()) {
                // A failed check flags nothing and caches nothing, so those words are asked again
                // on the next check.
                val flagged = orIfFailed(null) { checker.misspelled(unknown, language) }
                if (flagged != null) unknown.forEach { known[it] = it in flagged }
            }
            // Each occurrence keeps its own range, so a word misspelled twice gives two entries.
            misspelled = words.filter { known[it.second] == true }
        }
    }

    /** The misspelled word the caret is on, comparing against the live buffer. */
    fun wordAt(text: String, offset: Int): Word? = misspelled.firstOrNull { (range, word) ->
        offset in range.start..range.end && range.end <= text.length &&
            text.regionMatches(range.start, word, 0, word.length)
    }?.first

    /** Candidate corrections, cached per word once the checker has answered. */
    suspend fun suggestions(word: String): List<String> {
        corrections[word]?.let { return it }
        val language = language ?: return emptyList()
        return orIfFailed(emptyList()) {
            // Only a successful answer is cached, capped at six entries; a failure gives an empty
            // list and is asked again next time.
            val found = checker.suggestions(word, language).take(6)
            corrections[word] = found
            found
        }
    }

    /**
     * The caches are kept, so a later check reuses earlier answers.
     */
    fun stop() { job?.cancel(); misspelled = emptyList() }

    /** Runs [ask], giving [fallback] on failure while still letting cancellation through. */
    private inline fun <T> orIfFailed(fallback: T, ask: () -> T): T =
        try {
            ask()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fallback
        }

    private companion object {
        /** Pause before a check starts. */
        const val STILL_MS = 500L
    }
}
