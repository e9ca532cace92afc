package com.bradania.latex.android

import android.content.Context
import android.os.Build
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import com.bradania.latex.ui.SpellChecker
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Spell checker backed by Android's text services spell-checker session.
 *
 * The reply arrives through [listener], so the request in flight is parked
 * in [waiting] until it lands. Requests are serialized by [lock] so that one
 * reply is never handed to another request.
 */
class AndroidSpellChecker(private val context: Context) : SpellChecker {

    private val lock = Mutex()
    private var session: SpellCheckerSession? = null
    private var sessionLanguage: String? = null

    /** The request the session is answering. */
    private var waiting: CancellableContinuation<List<SentenceSuggestionsInfo>>? = null

    /** Cookie carried by the words of the request the session is answering. */
    private var generation = 0

    private val listener = object : SpellCheckerSession.SpellCheckerSessionListener {
        override fun onGetSentenceSuggestions(results: Array<out SentenceSuggestionsInfo>?) {
            // A reply that arrives with no request parked, such as one after a timeout, is dropped
            // here.
            val answered = waiting ?: return
            // A reply whose words carry another request's cookie belongs to an earlier batch.
            if (results?.any { it.fromOtherRequest() } == true) return
            // Cleared before resuming so a second reply cannot resume the same request twice.
            waiting = null
            if (answered.isActive) answered.resume(results?.toList() ?: emptyList())
        }

        override fun onGetSuggestions(results: Array<out SuggestionsInfo>?) = Unit
    }

    private fun SentenceSuggestionsInfo.fromOtherRequest(): Boolean =
        (0 until suggestionsCount).any { getSuggestionsInfoAt(it).cookie != generation }

    override suspend fun misspelled(words: Set<String>, language: String): Set<String> {
        val mistaken = HashSet<String>()
        // For example, 70 words go out as requests of 32, 32 and 6. An empty set sends nothing and
        // returns an empty result.
        for (slice in words.toList().chunked(WORDS_PER_REQUEST)) {
            // A limit of 0 asks only for the typo attribute, not for suggestions. Answers are
            // matched to words by position, so a missing answer leaves its word unflagged.
            val answers = ask(slice, language, limit = 0)
            slice.forEachIndexed { i, word ->
                if (answers.getOrNull(i)?.typo() == true) mistaken += word
            }
        }
        return mistaken
    }

    override suspend fun suggestions(word: String, language: String): List<String> {
        // Up to 6 suggestions come per token, and distinct() drops repeats across tokens.
        val answer = ask(listOf(word), language, limit = SUGGESTIONS_PER_WORD).firstOrNull() ?: return emptyList()
        return buildList {
            for (token in 0 until answer.suggestionsCount) {
                val one = answer.getSuggestionsInfoAt(token)
                for (i in 0 until one.suggestionsCount) add(one.getSuggestionAt(i))
            }
        }.distinct()
    }

    /** Whether any token of the sentence was flagged as looking like a typo. */
    private fun SentenceSuggestionsInfo.typo(): Boolean =
        (0 until suggestionsCount).any {
            (getSuggestionsInfoAt(it).suggestionsAttributes and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0
        }

    /** Ask one session a batch at a time and wait for [listener] to hear it back. */
    private suspend fun ask(
        words: List<String>,
        language: String,
        limit: Int,
    ): List<SentenceSuggestionsInfo> = lock.withLock {
        // Sessions are opened and called on the looper they were born on.
        withContext(Dispatchers.Main) {
            val checker = open(language) ?: return@withContext emptyList()
            // On timeout the batch counts as unanswered: misspelled() treats its words as correct,
            // and suggestions() returns nothing.
            withTimeoutOrNull(receiveTimeoutMillis) {
                suspendCancellableCoroutine { continuation ->
                    waiting = continuation
                    val cookie = ++generation
                    // Cancellation clears the slot so the listener drops a reply that arrives
                    // late.
                    continuation.invokeOnCancellation { waiting = null }
                    checker.getSentenceSuggestions(
                        Array(words.size) { TextInfo(words[it], cookie, it) },
                        limit,
                    )
                }
            } ?: emptyList()
        }
    }

    private fun open(language: String): SpellCheckerSession? {
        // The session is reused while the language stays the same. A new language closes the old
        // session first.
        if (language == sessionLanguage && session != null) return session
        session?.close()
        session = null
        // The language is recorded before the session exists. If no session is created, the next
        // call with this language tries again, because session is still null.
        sessionLanguage = language
        val manager = context.getSystemService(TextServicesManager::class.java) ?: return null
        val locale = Locale.forLanguageTag(language)
        val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.newSpellCheckerSession(
                SpellCheckerSession.SpellCheckerSessionParams.Builder()
                    .setLocale(locale)
                    .setSupportedAttributes(
                        SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY or SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO,
                    )
                    .setShouldReferToSpellCheckerLanguageSettings(false)
                    .build(),
                context.mainExecutor,
                listener,
            )
        } else {
            @Suppress("DEPRECATION")
            manager.newSpellCheckerSession(null, locale, listener, false)
        }
        session = created
        return created
    }

    private companion object {
        // Words sent to the service in one request.
        const val WORDS_PER_REQUEST = 32
        // Suggestions requested per word.
        const val SUGGESTIONS_PER_WORD = 6
        const val receiveTimeoutMillis = 5_000L
    }
}
