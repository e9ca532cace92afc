package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.CompileClient
import com.bradania.latex.core.CompileToken
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.ProjectTemplates
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaTokenService
import com.bradania.latex.core.SamplePaper
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.StaticTokenSource
import com.bradania.latex.core.Texts
import com.bradania.latex.core.TokenSource
import com.bradania.latex.core.coedit.SecretCoeditSecrets

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Single root object for the app UI.
 * Owns the project library, the history store, the compile client, billing,
 * onboarding and the background (Bradania) publisher.
 */
class AppModel(
    val platform: Platform,
    devOverride: Pair<String, String>? = null,
    /** When off, the computer host is not started and the update models are told not to publish. */
    checkUpdates: Boolean = true,
) {
    val settings = AppSettings(platform.prefs, devOverride).apply {
        allowSaved = platform.isDevelopment
        coeditOverride = System.getenv("BRADANIA_LATEX_DEV_COEDIT")?.takeIf { it.isNotBlank() }
        gitHubOverride = System.getenv("BRADANIA_LATEX_DEV_GITHUB")?.takeIf { it.isNotBlank() && platform.isDevelopment }
    }

    /** UI strings for the platform's UI languages. Updated by [languagesChanged] / [changeLanguage]. */
    var texts by mutableStateOf(Texts.forLanguages(platform.uiLanguages))
        private set

    /** The app language as picked. Refreshed by [languagesChanged]. */
    var language by mutableStateOf(platform.appLanguage)
        private set

    val library = ProjectLibrary(platform.projectsRoot)
    val history = HistoryStore(platform.historyRoot, limits = settings.historyLimits)
    /**
     * SupervisorJob keeps one failed background task from cancelling the others.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = BradaniaApi(platform.client, base = platform.apiBase)
    /** Session + entitlement. A change of plan invalidates the token service ([planChanged]). */
    val account: AccountModel = AccountModel(api, platform.sessions) { planChanged() }
    /** Live co-authoring. */
    val coediting = Coediting(
        account = account,
        api = api,
        settings = settings,
        libraryRoot = platform.projectsRoot,
        root = platform.coeditRoot,
        secrets = SecretCoeditSecrets(platform.secrets),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    ).also { it.prepare() }

    /** The household; follows the account's entitlement. */
    val family = FamilyModel(account, platform.prefs, platform.familyFolder).also {
        // Hooked up here because the account is built before the household model exists.
        account.onEntitlement = { e -> it.entitlementChanged(e) }
        it.launched(platform.client.version)
    }
    /** Plan checkout and restore, as provided by the platform. */
    val billing: Billing = platform.billing(account, family)

    val bradania = BradaniaModel(platform, account, settings)

    /** Citation alerts. */
    val citationAlerts = CitationAlertsModel(bradania, platform.prefs)

    /** Git accounts and their tokens. See [GitAccountsModel]. */
    val git = GitAccountsModel(platform.prefs, platform.secrets)

    val bradaniaApps = BradaniaAppsModel(platform, active = checkUpdates)

    /** Folders kept open in the library, besides the projects root. Each one's
     *  projects are scanned together with the rest (see [reload]). Stored as
     *  paths; folders that are no longer directories are dropped on load. */
    var openedFolders by mutableStateOf(
        platform.prefs.list(OPENED_FOLDERS).map(::File).filter { it.isDirectory },
    )
        private set

    var projects by mutableStateOf<List<Project>>(emptyList())
        private set

    /** App updates. */
    val updates = AppUpdateModel.of(platform, enabled = checkUpdates)

    /** The AI surface. */
    val ai = AIModel(
        platform,
        mathOnDevice = { math.modelHere },
        rules = { updates.mainlandRules },
    )
    /** The math reader; uses the AI surface. */
    val math: MathReader = MathReader(platform, account, ai)
    /** The computer host, only where the platform offers a computer door. See [ComputerHostModel]. */
    val computerHost: ComputerHostModel? = platform.computerDoor?.let {
        ComputerHostModel(platform, it, ai, math, updates = updates)
    }

    /** In-app onboarding (see [Onboarding]). */
    val onboarding = Onboarding(platform.prefs)
    /** Whether the household check already ran in this session (see [lookForBradania]). */
    @Volatile
    private var familyAsked = false
    /**
     * Zero lets the first signed-in resume check right away.
     */
    private var lastCheck = 0L

    init {
        applyHistoryLimits()
        reload()
        // Runs after [reload], so onboarding sees the real project list.
        onboarding.launched(projects.isNotEmpty(), account.session != null)
        // The publisher reads the current project list on demand.
        bradania.projects = { projects }
        bradania.start()
        // Without update checks the computer host is never started.
        if (checkUpdates) {
            computerHost?.start()
        }
    }

    /**
     * Re-read the platform's languages and refresh the UI strings. A no-op when
     * nothing changed.
     */
    fun languagesChanged() {
        language = platform.appLanguage
        val next = Texts.forLanguages(platform.uiLanguages)
        // [language] is always updated; [texts] is replaced only when its language or locale
        // differ.
        if (next.language == texts.language && next.locale == texts.locale) return
        texts = next
    }

    /**
     * Pick an app language: persists it on the platform, then refreshes [language] and [texts].
     */
    fun changeLanguage(to: AppLanguage?) {
        platform.appLanguage = to
        languagesChanged()
    }

    /**
     * Upkeep on every return to the foreground: resume the publisher, the
     * citation alerts and co-editing, and, when signed in, sync and check the
     * plan at most once a minute (or at once while billing is waiting).
     */
    fun resumed() {
        bradania.resumed()
        citationAlerts.resumed()
        coediting.foreground()
        if (account.session == null) return
        val now = System.currentTimeMillis()
        // Example: a check at t=0 is skipped on a resume at 59 s and runs at 60 s. While billing
        // waits, every resume checks.
        if (billing.waiting || (now - lastCheck) >= 60_000L) {
            lastCheck = now
            background.launch {
                // Each step is caught on its own, so a failed sync still lets the plan check run.
                runCatching { billing.sync(all = false) }
                runCatching { billing.check() }
            }
        }
    }

    /** Replace the kept list and persist it, so the list in the prefs matches the one in memory. */
    private fun keepOpenedFolders(folders: List<File>) {
        openedFolders = folders
        platform.prefs.putList(OPENED_FOLDERS, folders.map(File::getPath))
    }

    /** Any plan other than free. */
    val hasPro: Boolean get() = account.plan != Plan.FREE

    /**
     * History needs both the setting and a paid plan.
     */
    val keepsHistory: Boolean get() = settings.keepsHistory && hasPro

    /** Push the current retention limits into the store and prune once in the background. */
    fun applyHistoryLimits() {
        history.limits = settings.historyLimits
        background.launch { runCatching { history.prune() } }
    }

    fun reload() {
        projects = library.projects(openedFolders)
        // The apps model is told after [projects] holds the new list.
        bradaniaApps.projectsChanged(projects)
    }

    /** Build the sample paper in [texts]' language. */
    fun createSample(texts: Texts = this.texts): Project =
        library.createSample(texts.sampleName, SamplePaper.load(texts.language) { platform.bundled(it) })

    /** The sample project, reusing an existing one so the library doesn't pile up duplicates. */
    fun demoProject(): Project =
        projects.firstOrNull { it.name.startsWith(texts.sampleName) } ?: createSample().also { reload() }

    // ---- onboarding ----

    /** Whether the Bradania card is showing (see [Onboarding.showsBradaniaCard]). */
    val showsBradaniaCard: Boolean
        get() = onboarding.showsBradaniaCard(
            account.proOwned,
            family.silenced,
            bradaniaApps.quiet,
        )

    /** The Bradania card was shown; tells the apps model when onboarding says so. */
    fun bradaniaCardAppeared() {
        if (onboarding.bradaniaCardAppeared()) {
            bradaniaApps.otherShown()
        }
    }

    /**
     * Look for Bradania apps unless the card is done. A failed lookup counts as
     * none found. When signed in, also asks the household once per session and
     * reports the account when it is eligible.
     */
    fun lookForBradania() {
        if (onboarding.bradaniaCardDone) return
        background.launch {
            // A lookup that throws is treated as finding no apps.
            val result = runCatching { platform.bradaniaApps() }.getOrDefault(emptyList())
            onboarding.sawBradania(result)
            // Card-done is checked again because [Onboarding.sawBradania] may have just finished
            // the card.
            if (account.session == null || familyAsked || onboarding.bradaniaCardDone) return@launch
            // Set before the household check, so a later call in this session skips it even while
            // this one is still running.
            familyAsked = true
            family.check()
            // When the household is eligible, onboarding also gets an "account" entry.
            if (family.eligible) onboarding.sawBradania(listOf("account"))
        }
    }

    /** Keep an opened folder in the library, and refresh it. */
    fun addFolder(dir: File) {
        val already = HashSet<String>()
        // The new folder comes first, so it wins over an older entry with the same canonical path;
        // later duplicates are dropped and the order is otherwise kept.
        val merged = (listOf(dir) + openedFolders).filter { already.add(it.canonicalPath) }
        keepOpenedFolders(merged)
        reload()
    }

    /** Delete a project from the library together with its history, and the
     *  server-side project if it has one. A project the library cannot delete
     *  is only forgotten as an opened folder. */
    fun remove(project: Project) {
        // Leave the remote document before the files go.
        coediting.forget(project.dir)
        // The config is read before deleting, since the IDs live in the project folder and are
        // still needed afterwards.
        val config = ProjectConfig.read(project.dir)
        val server = config?.serverID
        if (library.delete(project)) {
            config?.localID?.let { local ->
                background.launch { runCatching { history.remove(local) } }
            }
        } else {
            // Matched by canonical path, so an entry stored under another spelling of the same
            // folder is still removed.
            keepOpenedFolders(openedFolders.filter { it.canonicalPath != project.dir.canonicalPath })
        }
        reload()
        // A zero delay publishes the shortened project list without waiting.
        bradania.publishSoon(0L)
        if (server != null) {
            // The client is resolved here, before the coroutine starts, so the delete goes through
            // the client of the current settings.
            val service = client()
            background.launch { runCatching { service.deleteProject(server) } }
        }
    }

    /** Create a project named [name] from the bundled template [id]. */
    fun createProjectFromTemplate(name: String, id: String): Project {
        val template = ProjectTemplates.load(platform::bundled).first { it.id == id }
        return library.create(name, ProjectTemplates.files(template, platform::bundled), template.main)
    }

    /** Delete the server-side copy of every project that has one. */
    suspend fun deleteServerCopies() {
        val service = client()
        for (project in projects) {
            ProjectConfig.read(project.dir)?.serverID?.let { service.deleteProject(it) }
        }
    }

    // ---- compilation client ----

    private var cached: Pair<String, CompileClient>? = null

    /** The compile client for the current settings (cached; rebuilt when mode/URL/token change).
     *  Hosted: a [SessionTokens] source over a token service at `/api/latex/token`,
     *  proven by the account's session. The dev server uses its static token. */
    fun client(): CompileClient {
        // The key carries the dev URL and token, so changing either rebuilds the client; every
        // hosted client shares one key, so it is reused across sign-ins. The session token is read
        // on each token request, not when the client is built.
        val key = if (settings.usesDevServer) "dev:${settings.serverUrl}:${settings.serverToken}" else "bradania"
        cached?.let { if (it.first == key) return it.second }
        val tokens: TokenSource = if (settings.usesDevServer) {
            StaticTokenSource(settings.serverToken, settings.serverUrl)
        } else {
            val service = BradaniaTokenService("${platform.apiBase}/api/latex/token", proofs = {
                val body = JsonObject(emptyMap())
                val token = account.session?.token ?: throw SignInRequired()
                BradaniaTokenService.Proofs(body, token)
            })
            // Set only on the hosted path; [planChanged] invalidates whichever hosted service was
            // built last.
            tokenService = service
            SessionTokens(service)
        }
        return CompileClient(tokens).also { cached = key to it }
    }

    /** The hosted token service last built by [client], if any. */
    private var tokenService: BradaniaTokenService? = null

    /** Drop cached tokens when the plan changes ([BradaniaTokenService.invalidate]). */
    fun planChanged() {
        tokenService?.invalidate()
    }

    /**
     * Wraps the hosted token service. A refusal that says the session is
     * invalid ends the session and asks for sign-in; any other refusal is
     * passed on.
     */
    private inner class SessionTokens(private val inner: BradaniaTokenService) : TokenSource {
        override suspend fun token(refresh: Boolean): CompileToken = try {
            inner.token(refresh)
        } catch (refused: BradaniaTokenService.TokenError.Refused) {
            // Only this exact status and code end the session; a 401 with any other code is
            // rethrown unchanged.
            if (refused.status == 401 && refused.code == "session_invalid") {
                account.sessionEnded()
                throw SignInRequired()
            }
            throw refused
        }
    }

    private companion object {
        /** Pref key for the paths of the folders kept open. */
        const val OPENED_FOLDERS = "openedFolders"
    }
}
