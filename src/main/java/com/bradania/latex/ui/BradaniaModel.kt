package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.family.CitationMarks
import com.bradania.family.CollectionLinks
import com.bradania.latex.core.CatalogSnapshot
import com.bradania.latex.core.CitedMarks
import com.bradania.latex.core.FamilyAccepts
import com.bradania.latex.core.FamilyCatalog
import com.bradania.latex.core.FamilyLinks
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.walkTopDown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shares the family catalog with Bradania: watches the shared family
 * files, holds the current catalog snapshot, and publishes this app's
 * links and citation marks.
 */
class BradaniaModel(
    private val platform: Platform,
    private val account: AccountModel,
    private val settings: AppSettings,
    private val now: () -> Instant = { Instant.now() },
) {
    // null where the platform can't reach the family files
    private val files = platform.familyFiles
    val catalog = FamilyCatalog(files)

    // SupervisorJob keeps the scope alive when one refresh or publish fails.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var refreshing: Job? = null
    private var publishing: Job? = null
    private var watcher: AutoCloseable? = null

    var snapshot by mutableStateOf(CatalogSnapshot.EMPTY)
        private set

    /** Bumped on every inbox arrival. */
    var inboxTick by mutableIntStateOf(0)
        private set

    /** Whether this platform gives access to the family files. */
    val available: Boolean get() = files != null

    // True for any plan but FREE, or in a development build using the dev server.
    val latexPro: Boolean get() = account.plan != Plan.FREE || (platform.isDevelopment && settings.usesDevServer)

    // False until a refresh yields a non-empty snapshot, so enabled starts false.
    val bradaniaPro: Boolean get() = !snapshot.isEmpty

    val enabled: Boolean get() = latexPro && bradaniaPro

    /** Whether citation marks are published; persisted under [KEY_MARKS]. */
    var marksOn by mutableStateOf(platform.prefs.bool(KEY_MARKS, default = true))
        private set

    /** The projects [publish] scans, read each time it runs. */
    var projects: () -> List<Project> = { emptyList() }

    // Serializes syncAccepts and publish, which both write shared files and project configs.
    private val writing = Mutex()

    fun changeMarks(on: Boolean) {
        marksOn = on
        platform.prefs.putBool(KEY_MARKS, on)
        // Publishes without the usual wait so the marks file follows the toggle promptly.
        publishSoon(wait = 0)
    }

    fun start() {
        watch()
        refreshSoon(wait = 0)
    }

    /** A failed watch leaves [watcher] null, so [resumed] tries again. */
    private fun watch() {
        // Keeps at most one watcher, and does nothing without family files.
        if (watcher != null || files == null) {
            return
        }
        watcher =
            runCatching {
                // Inbox events refresh at once and bump inboxTick. Other changes wait for the
                // debounce.
                platform.watchFamily { inbox -> if (inbox) inboxArrived() else refreshSoon() }
            }.getOrNull()
    }

    fun inboxArrived() {
        refreshSoon(wait = 0)
        // inboxTick is Compose state, so the bump runs on the main thread.
        scope.launch(Dispatchers.Main) { inboxTick = inboxTick + 1 }
    }

    /** Re-arms the watcher and handles the inbox as if something arrived. */
    fun resumed() {
        if (files == null) {
            return
        }
        watch()
        inboxArrived()
    }

    /** Debounced: each call restarts the wait. */
    fun refreshSoon(wait: Long = 1500) {
        // Cancelling the pending job means a burst of calls within the wait runs refresh once.
        refreshing?.cancel()
        refreshing = scope.launch { delay(wait); refresh() }
    }

    /** Rereads the catalog, sets the snapshot on the main thread and
     * syncs the accepts; returns the new snapshot. */
    suspend fun refresh(): CatalogSnapshot {
        val snap = withContext(Dispatchers.IO) { catalog.refresh() }

        // snapshot is Compose state, so it is set on the main thread. Immediate skips the dispatch
        // when already there.
        withContext(Dispatchers.Main.immediate) { snapshot = snap }

        syncAccepts()
        return snap
    }

    /** Declares in the family files whether this app reads the inbox (`accepts-latex.json`:
     * written while [enabled], removed otherwise), under [writing]. */
    suspend fun syncAccepts() {
        writing.withLock {
            val f = files ?: return
            // Read once, before the IO work, so the whole pass uses one decision even if the plan
            // or snapshot changes meanwhile.
            val unlocked = enabled
            withContext(Dispatchers.IO) {
                // An unreadable file counts as absent.
                val existing = runCatching { f.read(ACCEPTS) }.getOrNull()
                when (val change = FamilyAccepts.change(existing, reading = unlocked, now())) {
                    null -> Unit
                    FamilyAccepts.Change.Remove -> runCatching { f.write(ACCEPTS, null) }
                    is FamilyAccepts.Change.Write -> runCatching { f.write(ACCEPTS, change.text) }
                }
            }
        }
    }

    /** Debounced like [refreshSoon], with a longer default wait. */
    fun publishSoon(wait: Long = 10_000) {
        if (files == null) {
            return
        }
        publishing?.cancel()
        publishing = scope.launch { delay(wait); publish() }
    }

    /** Writes this app's links and, with marks on, the citation marks
     * of every project in [projects]; with marks off an existing marks
     * file is cleared. Runs under [writing]. */
    suspend fun publish() {
        writing.withLock {
            val f = files ?: return
            if (!enabled) {
                return
            }
            // Captured before leaving the caller's context, so every project in this run resolves
            // against the same snapshot.
            val resolver = snapshot.resolver
            // A throwing project list counts as no projects.
            val scanned = runCatching { projects() }.getOrDefault(emptyList())
            withContext(Dispatchers.IO) {
                // One stamp is shared by the links write and every marks update in this run.
                val stamp = now()
                // Each config is read once and reused for both links and marks.
                val configured = scanned.map { it to ProjectConfig.read(it.dir) }

                // an unreadable links file counts as absent
                val linksRaw = f.read("links-latex.json")
                val links = linksRaw?.let { runCatching { CollectionLinks.decode(it) }.getOrNull() }

                val want =
                    FamilyLinks.toWrite(
                        links,
                        linksRaw != null,
                        configured.mapNotNull { (_, config) -> config?.references?.link },
                        stamp,
                    )
                if (want != null) {
                    runCatching { f.write("links-latex.json", want.encode()) }
                }

                val existingRaw = f.read("cited-latex.json")
                // Links are already written by this point. With marks off, the file is written
                // only when one exists, so repeated runs don't keep writing.
                if (!marksOn) {
                    if (existingRaw != null) {
                        runCatching { f.write("cited-latex.json", null) }
                    }
                    return@withContext
                }

                // an unreadable marks file counts as absent
                val existing = existingRaw?.let { runCatching { CitationMarks.decode(it) }.getOrNull() }
                var marks = existing
                val active = HashSet<String>()

                for ((project, config) in configured) {
                    val id = config?.localID

                    // The id still goes into active, so the final update below sees it among this
                    // run's ids.
                    if (config?.references?.marksOff == true) {
                        id?.let {
                            active.add(it)
                            marks = CitedMarks.updated(marks, project = null, removing = setOf(it), now = stamp)
                        }
                        continue
                    }

                    val scan = scan(project.dir) ?: continue

                    val papers = CitedMarks.papers(scan.cited, scan.bib, resolver)

                    // a project without a local id prints nothing
                    val projectId = localId(project, config, citesBradania = papers.isNotEmpty()) ?: continue

                    active.add(projectId)

                    marks =
                        CitedMarks.updated(
                            marks,
                            CitedMarks.Project(projectId, project.name, scan.lastEdited, papers),
                            now = stamp,
                        )
                }

                // Runs once after all projects, with the ids seen in this run.
                val updated =
                    CitedMarks.updated(
                        marks,
                        project = null,
                        keeping = active,
                        now = stamp,
                    )
                // When nothing changed, the file is left untouched.
                if (CitedMarks.changed(existing, updated)) {
                    runCatching { f.write("cited-latex.json", updated.encode()) }
                }
            }
        }
    }

    /** The project's local id: the config's when it has one, otherwise
     * loaded from the project folder, but only when [citesBradania]. */
    internal fun localId(
        project: Project,
        config: com.bradania.latex.core.ProjectConfig?,
        citesBradania: Boolean,
    ): String? {
        // A config id is returned even when the project cites nothing.
        config?.localID?.let { return it }
        if (!citesBradania) {
            return null
        }
        return runCatching { com.bradania.latex.core.ProjectConfig.load(project.dir).localID }.getOrNull()
    }

    /** Per folder path: the file stamp the scan was made for, and the scan. */
    private val scans = ConcurrentHashMap<String, Pair<String, CitedMarks.Scanned>>()

    /** The folder's citations, or null when its files can't be read.
     * Cached until the paths, modification times or sizes of the
     * folder's files change; hidden folders below [dir] are skipped. */
    internal fun scan(dir: File): CitedMarks.Scanned? {
        // The stamp hashes "path:modified:size" for every file, joined with "|". Adding, removing,
        // touching or resizing any file changes it and forces a fresh scan.
        val stamp =
            runCatching {
                dir
                    .walkTopDown()
                    .onEnter { it == dir || !it.name.startsWith(".") }
                    .filter { it.isFile }
                    .joinToString("|") { "${it.path}:${it.lastModified()}:${it.length()}" }
                    .hashCode()
                    .toString()
            }.getOrNull() ?: return null
        scans[dir.path]?.let { (key, scan) -> if (key == stamp) return scan }
        // A null scan is not cached, so the next call reads the folder again.
        return CitedMarks.scan(dir)?.also { scans[dir.path] = stamp to it }
    }

    companion object {
        const val KEY_MARKS = "bradania.marks"
        const val ACCEPTS = "accepts-latex.json"
    }
}
