package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.family.FamilyDownloadSystem
import com.bradania.family.FamilyNotice
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProducts
import com.bradania.family.FamilyTextField
import com.bradania.latex.core.Http
import com.bradania.latex.core.Project
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.BradaniaAppsRecord
import com.bradania.latex.core.CitedMarks
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ReferenceHabits
import com.bradania.latex.core.SettingsStore
import com.bradania.latex.core.Texts
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.writeWhole

import java.io.File
import java.time.Instant

import kotlin.io.readText
import kotlin.io.resolve

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Coordinates the apps catalog for a shell: which products are installed,
 * the notice record, and opening products.
 *
 * @param platform the shell's details.
 * @param active false silences notices and network calls.
 * @param now clock.
 * @param fetch the remote catalog source.
 */
class BradaniaAppsModel(
    val platform: Platform,
    private val active: Boolean = true,
    private val now: () -> Instant = { Instant.now() },
    private val fetch: suspend () -> String? = source(
        UrlConnectionHttp(10_000, 15_000),
        remoteUrl(platform.apiBase),
    ),
) {
    companion object {
        /**
         * The remote catalog URL beneath an API base.
         */
        fun remoteUrl(apiBase: String): String {
            return if (apiBase.trimEnd('/') == "https://vendor.example") {
                "https://vendor.example/family/v1.json"
            } else {
                apiBase.trimEnd('/') + "/family/v1.json"
            }
        }

        /** Path of the cached remote catalog under the cache root. */
        const val REMOTE_FILE = "family/v1.json"

        /** A fetch source reading [url] through [http]. */
        fun source(http: com.bradania.latex.core.Http, url: String): suspend () -> String? =
            sourceFetch(http, url)

        /** GETs [url]; the body on a 2xx answer, null otherwise. */
        private fun sourceFetch(http: Http, url: String): suspend () -> String? = {
            val response = http.send("GET", url, emptyMap(), null)
            if (response.status in 200..299) response.body.decodeToString() else null
        }
    }

    /** The record store, the remote document inside the injected cache root. */
    val record = BradaniaAppsRecord(RecordStore(platform.prefs, platform.cacheRoot.resolve(REMOTE_FILE)))

    /** This shell's channel on the catalog. */
    val familyPlatform: FamilyPlatform =
        if (platform.name == "android") FamilyPlatform.ANDROID else FamilyPlatform.DESKTOP

    private val system: FamilyDownloadSystem? = BradaniaApps.downloadSystem(platform.client.os)

    /** What is listed on this channel. */
    var products by mutableStateOf(record.listed(familyPlatform))
        private set

    /** Ids of every catalog product present on this device. */
    var installed by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Whether another app of the family was found on this device. */
    private var otherBradania by mutableStateOf(false)

    /** Whether install resolution has completed once this run; notices stay
     *  silent until it has. */
    private var looked by mutableStateOf(false)

    // The record is not Compose state. Getters read this counter so that readers re-run, and every
    // record write must bump it.
    private var revision by mutableIntStateOf(0)
    // The platform's value wins. The record is consulted only when that value is null, and lazy
    // evaluates this at most once per model.
    private val installedAt: Instant by lazy { platform.installedAt ?: record.installedAt(now()) }
    // SupervisorJob keeps one failed launch from cancelling the other launches in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Whether notices are enabled, stored in the record. */
    var noticesEnabled: Boolean
        get() { revision; return record.enabled }
        set(value) { record.enabled = value; revision += 1 }

    /**
     * A shell resumed: re-look at the device first and then ask the
     * network — frequency-capped by the record, silent on every failure.
     */
    fun resumed() {
        scope.launch { refreshInstalled(); refresh() }
    }

    /** Serializes refreshes. */
    private val asking = Mutex()

    /**
     * Fetch the remote catalog when it is due and store it. A failed fetch
     * is swallowed. Concurrent callers are serialized.
     */
    suspend fun refresh() {
        if (!active) return
        // The lock covers only the due check, the fetch and storing its result. It is released
        // before install resolution, which takes no lock.
        asking.lock()
        try {
            // Returning here from inside the try still unlocks. It also skips refreshInstalled
            // below, so installs are re-read only after an actual fetch.
            if (!FamilyProducts.isDue(record.checkedAt, now())) return
            // A fetch that throws becomes null, and null is still passed to noteChecked together
            // with the time.
            val fetched = withContext(Dispatchers.IO) { runCatching { fetch() }.getOrNull() }
            record.noteChecked(fetched, now())
            val next = record.listed(familyPlatform)
            // products is Compose state, so it is written on the main dispatcher.
            withContext(Dispatchers.Main.immediate) { products = next }
        } finally {
            asking.unlock()
        }
        refreshInstalled()
    }

    /**
     * Install resolution: which catalog products are present on this
     * device. Runs on inactive shells too.
     */
    suspend fun refreshInstalled() {
        // The list is read once before moving to IO, so the installed ids are resolved against one
        // consistent list.
        val current = products
        val (ids, hasOther) = withContext(Dispatchers.IO) {
            installedIds(current) to otherBradaniaInstalled()
        }
        withContext(Dispatchers.Main.immediate) {
            installed = ids
            otherBradania = hasOther
            // This is set last, together with installed, so notice() never runs against an
            // unresolved install set.
            looked = true
        }
    }

    /** Whether [product] is present on this device. */
    fun isInstalled(product: FamilyProduct): Boolean = product.id in installed

    /** How this shell reaches [product]. */
    fun way(product: FamilyProduct): BradaniaApps.Way =
        BradaniaApps.way(product, familyPlatform, isInstalled(product), platform.sellsThroughPlay, system)

    /** Open [product]: installed-aware, way-directed. */
    fun open(product: FamilyProduct) {
        var way = way(product)
        // Installed: launch the app; if that fails, use the way for a product that is not installed.
        if (way.kind == BradaniaApps.Way.Kind.OPEN) {
            val androidPackage = product.androidPackage
            // launchApp returning false falls through to the way computed as if the product were
            // not installed.
            if (androidPackage != null && platform.launchApp(androidPackage)) return
            way = BradaniaApps.way(product, familyPlatform, false, platform.sellsThroughPlay, system)
        }
        when (way.kind) {
            BradaniaApps.Way.Kind.PLAY -> {
                // The store page is opened by package when there is one; otherwise the way's URL
                // is opened, if present.
                val androidPackage = product.androidPackage
                if (androidPackage != null) {
                    platform.openPlayPage(androidPackage)
                } else {
                    way.url?.let { platform.openUrl(it) }
                }
            }
            BradaniaApps.Way.Kind.WEB -> way.url?.let { platform.openUrl(it) }
            else -> Unit
        }
    }

    /** Fold the current project-list batch into the record. */
    fun projectsChanged(projects: List<Project>) {
        if (!active) return
        scope.launch {
            val workspaces = withContext(Dispatchers.IO) {
                projects.mapNotNull { project ->
                    try {
                        habitsOf(project)
                    } catch (_: Exception) {
                        // A damaged project is skipped.
                        null
                    }
                }
            }
            for ((id, habits) in workspaces) record.observe(id, habits)
            record.keep(workspaces.map { it.first }.toSet())
            withContext(Dispatchers.Main.immediate) { revision += 1 }
        }
    }

    /** A project's local id and its habits as its files show them; null without an id. */
    private fun habitsOf(project: Project): Pair<String, ReferenceHabits>? {
        val config = ProjectConfig.read(project.dir) ?: return null
        val id = config.localID ?: return null
        val scan = CitedMarks.scan(project.dir) ?: return null
        return id to ReferenceHabits.of(config.references != null, scan.cited.size, scan.bib)
    }

    /** Ids of the [products] present on this device. */
    private fun installedIds(products: List<FamilyProduct>): Set<String> =
        products.filter { platform.hasBradaniaApp(it) }.mapTo(HashSet()) { it.id }

    /** Whether another app of the family left its mark on this device. */
    private fun otherBradaniaInstalled(): Boolean = platform.bradaniaApps().isNotEmpty()

    /** Fold one project's current habits into the record. */
    fun observe(session: ProjectSession) {
        // Nothing is recorded until the index has been read at least once.
        if (!active || session.indexReads == 0) return
        val localId = session.config.localID ?: return
        val index = session.index
        record.observe(
            localId,
            ReferenceHabits.of(session.config.references != null, index.citations.size, index.bibEntries),
        )
        revision += 1
    }

    /** The single awareness notice that applies right now, if any. */
    fun notice(blocked: Boolean, bradaniaOnDevice: Boolean): FamilyNotice? {
        // Reading the counter ties this result to record changes.
        revision
        if (!active || !looked) return null
        return BradaniaApps.notice(
            products, record, installed, bradaniaOnDevice || otherBradania, blocked, installedAt, now(),
        )
    }

    /** Record that the notice for [product] was shown, once. */
    fun noticeShown(product: FamilyProduct) {
        // If any shown time already exists for this id, nothing is rewritten, so the first shown
        // time is kept.
        if (!active || record.shownAt(listOf(product.id)).isNotEmpty()) return
        record.noteShown(product.id, now())
        revision += 1
    }

    /** The user closed the notice for [product]; open it if asked to. */
    fun noticeClosed(product: FamilyProduct, opened: Boolean) {
        if (active) record.close(product.id)
        // The counter is bumped even when the model is inactive, so observers still re-read.
        revision += 1
        if (opened) open(product)
    }

    /** Whether the record is in a quiet period right now. */
    val quiet: Boolean get() { revision; return active && record.isQuiet(now()) }

    /** Another surface was shown; note it in the record. */
    fun otherShown() {
        if (!active) return
        record.noteOtherShown(now())
        revision += 1
    }

    /** The channel-correct text for a field. */
    fun text(product: FamilyProduct, field: FamilyTextField, texts: Texts): String =
        BradaniaApps.text(product, field, texts)

    /**
     * Prefs for plain keys, the cache directory for the remote document.
     */
    private class RecordStore(
        private val prefs: Prefs,
        private val remote: File,
    ) : SettingsStore {
        // The remote catalog key is backed by a file. A missing or unreadable file reads as null.
        override fun string(key: String): String? = when (key) {
            "family.catalog.remote" -> runCatching { if (remote.isFile) remote.readText() else null }.getOrNull()
            else -> prefs.string(key)
        }

        override fun putString(key: String, value: String?) {
            when (key) {
                "family.catalog.remote" ->
                    if (value == null) remote.delete() else { remote.parentFile?.mkdirs(); writeWhole(remote, value) }
                else -> prefs.putString(key, value)
            }
        }
    }
}
