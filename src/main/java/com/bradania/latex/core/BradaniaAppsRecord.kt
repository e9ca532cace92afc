package com.bradania.latex.core

import com.bradania.family.FamilyNotices
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProductList
import com.bradania.family.FamilyProducts
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The family widget's stored state, read and written through one [SettingsStore].
 *
 * It is a thin shell over [FamilyNotices] and [ReferenceHabits]: it moves their values
 * to and from the store and leaves the reasoning to them.
 */
class BradaniaAppsRecord(val store: SettingsStore) {

    /** The family widget on or off; on until a valid value has been stored. */
    var enabled: Boolean
        get() = store.string(Keys.ENABLED)?.toBooleanStrictOrNull() ?: true
        set(value) = store.putString(Keys.ENABLED, value.toString())

    /**
     * This is also moved by noteOtherShown, so it reflects either surface's latest first showing.
     */
    val lastShownAt: Instant? get() = instant(Keys.LAST_SHOWN_AT)

    /** The first moment each of [ids] was shown, for the ids that have been shown. */
    fun shownAt(ids: List<String>): Map<String, Instant> =
        ids.mapNotNull { id -> instant(Keys.shownAt(id))?.let { id to it } }.toMap()

    /**
     * Only the exact string "true" counts as closed. Any other stored value reads as open.
     */
    fun closed(ids: List<String>): Set<String> =
        ids.filterTo(mutableSetOf()) { store.string(Keys.closed(it)) == "true" }

    /**
     * Record a card reaching the student: only the first time a card is shown are its
     * first-shown moment and the last-shown moment written; later showings change nothing.
     */
    fun noteShown(id: String, now: Instant = Instant.now()) {
        // Any stored value, even one that no longer parses as an instant, marks the card as shown.
        // Later showings leave both moments untouched, so lastShownAt moves only on a card's first
        // showing.
        if (store.string(Keys.shownAt(id)) != null) return
        put(Keys.shownAt(id), now)
        put(Keys.LAST_SHOWN_AT, now)
    }

    /** The other surface's card showed: it counts toward my quiet without being mine. */
    fun noteOtherShown(now: Instant = Instant.now()) = put(Keys.LAST_SHOWN_AT, now)

    fun close(id: String) = store.putString(Keys.closed(id), "true")

    fun isQuiet(now: Instant = Instant.now()) = FamilyNotices.isQuiet(lastShownAt, now)

    /**
     * The first call stores now and later calls return that stored moment. A stored value that
     * cannot be parsed reads as absent and is replaced by now.
     */
    fun installedAt(now: Instant = Instant.now()): Instant =
        instant(Keys.INSTALLED_AT) ?: now.also { put(Keys.INSTALLED_AT, it) }

    /** The running count of citations added across observed projects. */
    val citeUnlinked: Int
        get() = store.string(Keys.CITE_UNLINKED)?.toIntOrNull() ?: 0

    /**
     * Each project's last-seen citation state: the cached memory that turns an observation
     * of a project into a count of the citations added since. Empty until a project has
     * been looked at once, or when the stored value cannot be read.
     */
    fun projectHabits(): Map<String, ReferenceHabits> =
        store.string(Keys.PROJECTS)
            ?.let { runCatching { tolerantJson.decodeFromString(HABITS, it) }.getOrNull() }
            .orEmpty()

    fun projects(): List<ReferenceHabits> = projectHabits().values.toList()

    /**
     * Record one project's observed state: the citation signal gains whatever was added
     * since the last time this project was looked at, and this state becomes the cached
     * memory unless it equals the one already stored.
     */
    fun observe(project: String, now: ReferenceHabits) {
        val habits = projectHabits()
        val added = ReferenceHabits.added(habits[project], now)
        // The counter is written before the habits. A project seen for the first time adds
        // whatever ReferenceHabits.added reports for a null previous state.
        if (added > 0) store.putString(Keys.CITE_UNLINKED, (citeUnlinked + added).toString())
        // An unchanged state skips the rewrite of the whole project map.
        if (habits[project] == now) return
        save(habits + (project to now))
    }

    /**
     * Forget the projects that have gone: only the habits of [projects] are kept, so a
     * student who deletes their projects deletes the traces this widget holds of them.
     */
    fun keep(projects: Set<String>) {
        val habits = projectHabits()
        val kept = habits.filterKeys { it in projects }
        // The store is written only when at least one project was dropped. An empty projects set
        // drops them all.
        if (kept.size != habits.size) save(kept)
    }

    private fun save(habits: Map<String, ReferenceHabits>) {
        // A failed encode or write is swallowed, and the previously stored map stays the cached
        // memory.
        runCatching {
            store.putString(Keys.PROJECTS, tolerantJson.encodeToString(HABITS, habits))
        }
    }

    /** The last stored product list that decodes, if any. */
    val remote: FamilyProductList?
        get() = store.string(Keys.REMOTE)?.let { runCatching { FamilyProductList.decode(it) }.getOrNull() }

    val checkedAt: Instant? get() = instant(Keys.CHECKED_AT)

    /**
     * Record that a check ran, keeping the list it fetched if it decodes. A failed or
     * invalid fetch records only the moment of the check.
     */
    fun noteChecked(remote: String?, at: Instant = Instant.now()) {
        // A list is stored only if it decodes, so a bad fetch never replaces the last good list. A
        // failed write is ignored.
        if (remote != null && runCatching { FamilyProductList.decode(remote) }.isSuccess) {
            runCatching { store.putString(Keys.REMOTE, remote) }
        }
        // The check moment is written whether or not the fetch was kept.
        put(Keys.CHECKED_AT, at)
    }

    /**
     * The offered products for LaTeX: the bundled list merged with the stored remote one,
     * then only the products listed here.
     */
    fun listed(platform: FamilyPlatform): List<FamilyProduct> =
        FamilyProducts.listed(FamilyProducts.merged(BradaniaApps.bundled, remote), "latex", platform)

    /**
     * A missing value and an unparseable one both read as null.
     */
    private fun instant(key: String): Instant? = store.string(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    private fun put(key: String, value: Instant) = store.putString(key, value.toString())

    /** The keys this feature writes: one constant each, named for the fact. */
    object Keys {
        const val ENABLED = "family.notices.enabled"
        const val INSTALLED_AT = "family.installedAt"
        const val LAST_SHOWN_AT = "family.notices.lastShownAt"
        const val CHECKED_AT = "family.catalog.checkedAt"
        const val REMOTE = "family.catalog.remote"
        const val CITE_UNLINKED = "family.signals.citeUnlinked"
        const val PROJECTS = "family.signals.projects"

        // Each card id gets its own key, for example "zotero" gives family.notice.shownAt.zotero.
        fun shownAt(id: String) = "family.notice.shownAt.$id"
        fun closed(id: String) = "family.notice.closed.$id"
    }

    private companion object {
        val HABITS: KSerializer<Map<String, ReferenceHabits>> =
            MapSerializer(String.serializer(), ReferenceHabits.serializer())
    }
}
