package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * First-run onboarding: a one-time intro card plus in-screen hint cards, one per [Hint], each remembered
 * through a [OnceFlag]. The Bradania card shows while Bradania signs were seen this session, until it is dismissed.
 *
 * [bradaniaSigns] tracks WHICH signs were seen, not just IF: new signs are added to the list, while signs that
 * are already known change nothing.
 */
class Onboarding(private val prefs: Prefs) {
    private val introSeen = OnceFlag(prefs, KEY_INTRO)
    var introVisible by mutableStateOf(false)
        private set

    /**
     * Every Hint entry gets a flag here, so getValue below never throws.
     */
    private val hintsSeen = Hint.entries.associateWith { OnceFlag(prefs, it.key) }

    private val cardDismissed = OnceFlag(prefs, KEY_CARD)
    /** The signs seen during this session; not persisted. */
    var bradaniaSigns by mutableStateOf(emptyList<String>())
        private set

    /** Whether the card has appeared once; quiet callers only show it after that. */
    private val cardAppeared = OnceFlag(prefs, KEY_CARD_APPEARED)

    /** Whether the card was dismissed for good. */
    val bradaniaCardDone get() = cardDismissed.isSet

    /** Shows the intro only on a first run without projects or sign-in; otherwise marks it as seen. */
    fun launched(hasProjects: Boolean, signedIn: Boolean) {
        // Any launch that does not show the intro marks it seen, so users who start with projects
        // or signed in never get it later.
        if (showIntro(introSeen.isSet, hasProjects, signedIn)) introVisible = true else introSeen.set()
    }

    /** Hides the intro and marks it as seen for good. */
    fun introDone() { introVisible = false; introSeen.set() }

    /** Shows the intro again. */
    fun replayIntro() { introVisible = true }

    fun seen(hint: Hint) = hintsSeen.getValue(hint).isSet

    fun dismiss(hint: Hint) = hintsSeen.getValue(hint).set()

    /**
     * Hint priority comes from the order of the when branches in the companion overload, not from
     * this set.
     */
    fun projectHint(state: ProjectState): Hint? = projectHint(state, Hint.entries.filterTo(LinkedHashSet()) { seen(it) })

    /** Adds newly seen signs, unless the card is done or all of them are already known. */
    fun sawBradania(signs: List<String>) {
        // Empty input and input made only of known signs leave the list unchanged, and no sign is
        // recorded once the card is done.
        if (!bradaniaCardDone && signs.isNotEmpty() && !bradaniaSigns.containsAll(signs))
            // distinct keeps first-seen order, e.g. ["a"] plus ["a", "b"] gives ["a", "b"].
            bradaniaSigns = (bradaniaSigns + signs).distinct()
    }

    /** Hidden once dismissed, without signs, when Pro is owned or Family is unsold; quiet callers also need a prior appearance. */
    fun showsBradaniaCard(proOwned: Boolean, familyUnsold: Boolean, quiet: Boolean = false) =
        bradaniaCard(bradaniaCardDone, bradaniaSigns.isNotEmpty(), proOwned, familyUnsold) && (cardAppeared.isSet || !quiet)

    /** True only the first time the card appears. */
    fun bradaniaCardAppeared(): Boolean =
        if (cardAppeared.isSet) false else { cardAppeared.set(); true }

    /** Dismisses the card for good. */
    fun dismissBradaniaCard() { cardDismissed.set() }

    /** The editor state the hints depend on. */
    data class ProjectState(
        val compiledBefore: Boolean, val canCompile: Boolean, val compiling: Boolean,
        val pdfFromThisRun: Boolean, val canJump: Boolean, val errors: Int,
        /** While busy, no hint shows. */
        val busy: Boolean = false,
    )

    enum class Hint(val key: String) {
        /**
         * These keys are persisted; renaming one makes that hint show again for existing users.
         */
        COMPILE("onboarding.hint.compile"), PDF_TAP("onboarding.hint.pdfTap"), ERRORS("onboarding.hint.errors")
    }

    companion object {
        /**
         * Persisted keys; renaming one resets that flag for existing users.
         */
        const val KEY_INTRO = "onboarding.intro"
        const val KEY_CARD = "onboarding.bradaniaCard"
        const val KEY_CARD_APPEARED = "onboarding.bradaniaCard.appeared"

        /** Only when not seen yet, with no projects and not signed in. */
        fun showIntro(seen: Boolean, hasProjects: Boolean, signedIn: Boolean) =
            !seen && !hasProjects && !signedIn

        fun bradaniaCard(done: Boolean, signs: Boolean, proOwned: Boolean, familyUnsold: Boolean) =
            !done && signs && !proOwned && !familyUnsold

        /** Errors first, then PDF tap, then compile; none while busy or compiling. */
        fun projectHint(s: ProjectState, seen: Set<Hint>): Hint? = when {
            // This branch comes first, so outstanding errors show no hint while busy or compiling.
            s.busy || s.compiling -> null
            s.errors > 0 && Hint.ERRORS !in seen -> Hint.ERRORS
            s.pdfFromThisRun && s.canJump && Hint.PDF_TAP !in seen -> Hint.PDF_TAP
            !s.compiledBefore && s.canCompile && Hint.COMPILE !in seen -> Hint.COMPILE
            else -> null
        }
    }
}
