package com.bradania.latex.core

import com.bradania.family.FamilyDownloadSystem
import com.bradania.family.FamilyNotice
import com.bradania.family.FamilyNoticeRule
import com.bradania.family.FamilyNoticeState
import com.bradania.family.FamilyNotices
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProducts
import com.bradania.family.FamilyText
import com.bradania.family.FamilyTextField
import com.bradania.family.FamilyTextPrecedence

import java.time.Instant

/**
 * Speaks the family's shared contract with LaTeX's own words, so the protocol knows nothing
 * of LaTeX and LaTeX decides what counts.
 */
object BradaniaApps {
    /** This app's id in the family. */
    const val CURRENT = "latex"

    /** When texts disagree, the bundled words win. */
    val PRECEDENCE: FamilyTextPrecedence = FamilyTextPrecedence.BUNDLED_WINS

    /** What each product counts, and the threshold for each count. */
    val rules = mapOf(
        "zotero" to listOf(
            FamilyNoticeRule(Event.CITE_UNLINKED.wire, 5),
            FamilyNoticeRule(Event.BIB_ENTRIES.wire, 11),
        ),
        "mendeley" to listOf(
            FamilyNoticeRule(Event.CITE_UNLINKED.wire, 5),
            FamilyNoticeRule(Event.BIB_ENTRIES.wire, 11),
        ),
    )

    /** The bundled products, with this app's rules. */
    val bundled: List<FamilyProduct> get() = FamilyProducts.bundled(rules)

    /** The reference Rectolys, looked for among the installed apps. */
    val REFERENCE_APPS = setOf("zotero", "mendeley", "read")

    /** Android packages of family apps to come. */
    val ANDROID_PACKAGES_TO_COME = listOf("com.bradania.check")

    /** The names the counts are filed under on the wire. */
    enum class Event(val wire: String) { CITE_UNLINKED("citeUnlinked"), BIB_ENTRIES("bibEntries") }

    // ------------------------------------------------------------------ counting

    /** What this app has seen that a neighbour may count for it. */
    fun counts(citeUnlinked: Int, projects: List<ReferenceHabits>): Map<String, Int> =
        mapOf(
            Event.CITE_UNLINKED.wire to citeUnlinked,
            // The entries of the largest unlinked project, or 0 when there is none.
            Event.BIB_ENTRIES.wire to (projects.filter { !it.linked }.maxOfOrNull { it.entries } ?: 0),
        )

    /** The edition this app draws from: Mendeley if any project comes from it, otherwise Zotero. */
    fun edition(projects: List<ReferenceHabits>): String =
        if (projects.any { it.origin == BibOrigin.MENDELEY }) "mendeley" else "zotero"

    /** The listed products without the edition this app does not draw from. */
    fun candidates(
        listed: List<FamilyProduct>,
        projects: List<ReferenceHabits>,
    ): List<FamilyProduct> {
        // With no projects, or none from Mendeley, the edition is Zotero and "mendeley" is
        // dropped. Products other than these two always pass through.
        val otherEdition = if (edition(projects) == "mendeley") "zotero" else "mendeley"
        return listed.filter { it.id != otherEdition }
    }

    /** The decision, made once, here, from signals this app already has. */
    fun notice(
        listed: List<FamilyProduct>,
        record: BradaniaAppsRecord,
        installed: Set<String>,
        bradaniaOnDevice: Boolean,
        blocked: Boolean,
        installedAt: Instant,
        now: Instant,
    ): FamilyNotice? {
        val projects = record.projects()
        // Shown and closed times are looked up for every listed id, so the dropped edition's
        // history still reaches the decision.
        val shownAt = record.shownAt(listed.map { it.id })
        // Set when blocked, when Bradania is on the device, or when a reference app is installed.
        val noticeBlocked = blocked || bradaniaOnDevice || installed.any { it in REFERENCE_APPS }
        return FamilyNotices.current(
            candidates(listed, projects),
            FamilyNoticeState(
                record.enabled,
                noticeBlocked,
                counts(record.citeUnlinked, projects),
                installed,
                shownAt,
                record.closed(listed.map { it.id }),
                installedAt,
                record.lastShownAt,
                now,
            ),
        )
    }

    // ------------------------------------------------------------------ the words

    /** LaTeX's texts for a neighbour, in the language of [texts]. */
    fun text(product: FamilyProduct, field: FamilyTextField, texts: Texts): String =
        product.text(field, FamilyText.languageKeys(texts.language.id), PRECEDENCE) {
            BradaniaAppsWords.text(product.id, it, texts)
        }

    // ------------------------------------------------------------------ reaching it

    fun playUrl(packageName: String): String =
        "https://play.google.com/store/apps/details?id=$packageName"

    /** The operating system, in the family's vocabulary; null for any other name. */
    fun downloadSystem(os: String): FamilyDownloadSystem? = when (os) {
        "linux" -> FamilyDownloadSystem.LINUX
        "windows" -> FamilyDownloadSystem.WINDOWS
        "macos" -> FamilyDownloadSystem.MAC
        "android" -> FamilyDownloadSystem.ANDROID
        else -> null
    }

    /** How to reach the neighbour on the given platform. iOS has no way. */
    fun way(
        product: FamilyProduct,
        platform: FamilyPlatform,
        installed: Boolean,
        sellsThroughPlay: Boolean = false,
        system: FamilyDownloadSystem? = null,
    ): Way = when (platform) {
        FamilyPlatform.ANDROID -> when {
            // An installed app with a known package opens even when it sells through Play. Without
            // a package it falls through to the store or page branches.
            installed && product.androidPackage != null -> Way(Way.Kind.OPEN)
            // Selling through Play puts the store listing ahead of the Android web page.
            sellsThroughPlay && product.androidPackage != null ->
                Way(Way.Kind.PLAY, playUrl(product.androidPackage!!))
            // Otherwise a web page beats the store, and the store is used only when there is no
            // page.
            product.androidPage != null -> Way(Way.Kind.WEB, product.androidPage!!)
            product.androidPackage != null -> Way(Way.Kind.PLAY, playUrl(product.androidPackage!!))
            else -> Way(Way.Kind.NONE)
        }
        FamilyPlatform.DESKTOP -> when {
            // On desktop, installed wins whatever the system. An unknown system, or a product with
            // no page for it, gives NONE.
            installed -> Way(Way.Kind.HERE)
            system != null -> product.desktopPage(system)?.let { Way(Way.Kind.WEB, it) } ?: Way(Way.Kind.NONE)
            else -> Way(Way.Kind.NONE)
        }
        // Always NONE on iOS, even when installed.
        FamilyPlatform.IOS -> Way(Way.Kind.NONE)
    }

    /** How to reach the neighbour this platform was shown for. */
    data class Way(val kind: Kind, val url: String? = null) {
        /**
         * Only PLAY and WEB carry a url. OPEN, HERE and NONE always leave it null.
         */
        enum class Kind { OPEN, PLAY, WEB, HERE, NONE }
    }
}
