package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.coedit.CoeditCryptoError
import com.bradania.latex.core.coedit.CoeditFeature
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.CoeditSecretStore
import com.bradania.latex.core.coedit.CoeditStore
import com.bradania.latex.core.coedit.CoeditTicket
import com.bradania.latex.core.coedit.CoeditTicketSource
import com.bradania.latex.core.coedit.DevCoeditTickets
import com.bradania.latex.core.coedit.BradaniaCoeditTickets
import com.bradania.latex.core.coedit.RelayClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The open-source licences of the libraries used for coediting; titles without a readable licence file are left out. */
fun coeditLicences(): List<Licence> = listOf(
    "Automerge for Java 0.0.7 (MIT)" to listOf("licences/automerge.txt"),
    "OkHttp 4.12.0, Okio (Apache-2.0)" to listOf("licences/apache-2.0.txt"),
).mapNotNull { (title, files) -> Licence.of(title, files, Licence::classPath) }

/**
 * The app's one view of co-editing: which relay to talk to, which identity we
 * hold there, and the open [CoeditProject]s.
 */
class Coediting(
    private val account: AccountModel,
    private val api: BradaniaApi,
    private val settings: AppSettings,
    private val libraryRoot: File,
    private val root: File,
    private val secrets: CoeditSecretStore,
    private val scope: CoroutineScope,
) {
    /** Open collaborations, keyed by project id. */
    private val open = mutableMapOf<String, CoeditProject>()

    /** The relay client and the key (relay URL and peer id) it was built for. */
    private var cachedRelay: Pair<String, RelayClient>? = null

    /** A join link handed to the app, waiting to be confirmed. */
    var pendingLink: String? by mutableStateOf(null)
        @JvmName("putPendingLink") set

    /** MainActivity hands a received link over; only a link that parses as an invite is kept. */
    fun setPendingLink(link: String) {
        if (CoeditInvite.parse(link) != null) pendingLink = link
    }

    /** The dev-relay signing keys, fetched from the relay itself. */
    private var devKeys: List<CoeditTicket.Key> = emptyList()

    /** The dev relay [devKeys] were fetched from. */
    private var devKeysRelay: String? = null

    /** The relay co-editing goes through — a dev override, else the baked one. */
    val relayUrl: String? get() = settings.devCoeditRelay ?: CoeditFeature.relay
    /**
     * Co-editing is off when neither a dev relay nor a built-in relay is set.
     */
    val enabled: Boolean get() = relayUrl != null

    /**
     * Who we are at the relay, as `(peer id, name)`.
     *
     * A real account goes by its server user id. The dev relay needs only a
     * stable per-identity string, so we synthesise one from the email.
     */
    val identity: Pair<String, String>?
        get() {
            account.session?.let { return it.userId to it.email }
            val email = settings.devCoeditEmail
            // A dev identity exists only with a dev relay and a non-empty email.
            if (settings.devCoeditRelay == null || email.isEmpty()) return null
            return "dev:${email.lowercase()}" to email
        }

    /** The open collaboration underlying [folder], if it runs through Bradania. */
    fun project(folder: File): CoeditProject? {
        if (!enabled) return null
        // client() runs before the open map is read because a rebuilt client empties that map.
        val client = client() ?: return null
        val canonical = folder.canonicalPath
        open.values.firstOrNull { it.folder.canonicalPath == canonical }
            ?.let { return it }
        // Not open yet: look for the shared project living on this folder and
        // resume it.
        for (id in CoeditStore.projects(root)) {
            // Projects already open were checked against the folder above.
            if (id in open) continue
            val state = CoeditStore(root, id).loadState() ?: continue
            if (folderOf(state.folder).canonicalPath != canonical) continue
            // A project that fails to open is skipped, so one bad record doesn't stop the search
            // for the folder.
            val opened = runCatching {
                CoeditProject.open(id, root, folderOf(state.folder), secrets, client, ticketKeys, scope)
            }.getOrNull() ?: continue
            open[id] = opened
            return opened
        }
        return null
    }

    /** True when [folder] is a shared project that hasn't ended. */
    fun isShared(folder: File): Boolean {
        val coedit = project(folder) ?: return false
        // A missing state counts as not shared, because null == false is false.
        return coedit.state?.ended == false
    }

    /** Turn a project that already lives on disk into a shared one. The caller
     *  creates the folder — this only initialises what makes it shared. */
    suspend fun start(project: Project): CoeditProject {
        // A missing relay or identity is reported as an ended session.
        val relay = client() ?: throw BradaniaApiError(401, "session_invalid")
        val (peer, name) = identity ?: throw BradaniaApiError(401, "session_invalid")
        // Dev keys are loaded first because ticketKeys is read when the project is created. Keys
        // that arrive later don't reach it.
        loadDevKeys()
        val coedit = CoeditProject.start(
            folder = project.dir,
            record = record(project.dir),
            projectName = project.name,
            owner = peer,
            ownerEmail = name,
            root = root,
            secrets = secrets,
            relay = relay,
            ticketKeys = ticketKeys,
            scope = scope,
        )
        // Carry the project's compile root over into the shared project.
        ProjectConfig.load(project.dir).main?.let { coedit.main = it }
        // The map is keyed by the shared project id, not the folder. forget() removes it by the
        // same key.
        open[coedit.state.project] = coedit
        coedit.connect()
        return coedit
    }

    /**
     * Look up a join link, so the confirm sheet can say *what* would be joined.
     *
     * Throws [CoeditCryptoError] for a link that doesn't parse.
     */
    suspend fun describe(link: String): Pair<CoeditInvite, CoeditInviteMeta> {
        val invite = CoeditInvite.parse(link) ?: throw CoeditCryptoError()
        val relay = client() ?: throw BradaniaApiError(401, "session_invalid")
        return invite to CoeditProject.describe(invite, relay)
    }

    /** Create the folder for a project being joined, then become part of it. */
    suspend fun join(
        invite: CoeditInvite,
        meta: CoeditInviteMeta,
        library: ProjectLibrary,
    ): Project {
        val relay = client() ?: throw BradaniaApiError(401, "session_invalid")
        val (peer, name) = identity ?: throw BradaniaApiError(401, "session_invalid")
        loadDevKeys()
        // Fetch a ticket before the folder is created.
        val ticket = tickets(peer to name).ticket(refresh = false)
        val project = library.create(meta.name, emptyMap(), null)
        try {
            val coedit = CoeditProject.join(
                invite = invite,
                meta = meta,
                folder = project.dir,
                record = record(project.dir),
                ourPeer = peer,
                ourEmail = name,
                ticket = ticket,
                root = root,
                secrets = secrets,
                relay = relay,
                ticketKeys = ticketKeys,
                scope = scope,
            )
            open[coedit.state.project] = coedit
            coedit.connect()
            return project
        } catch (e: Exception) {
            // Don't leave a half-joined folder behind to show up in the list.
            project.dir.deleteRecursively()
            throw e
        }
    }

    /** Reopen the relay sockets and rescan each open project. */
    fun foreground() {
        for (coedit in open.values) {
            coedit.connect()
            // Best effort — a failed scan is ignored.
            scope.launch { runCatching { coedit.scan() } }
        }
    }

    /** Tear the sockets down while we're away. */
    fun background() {
        for (coedit in open.values) coedit.disconnect()
    }

    /** Stop sharing [folder] and drop its collaboration. */
    fun forget(folder: File) {
        val coedit = project(folder) ?: return
        coedit.forget()
        open.remove(coedit.state.project)
    }

    /** Fetch the dev-relay keys in the background. */
    fun prepare() {
        scope.launch { loadDevKeys() }
    }

    /** The relay client, rebuilt whenever the relay URL or identity changes —
     *  which would strand every open project on the old one. */
    private fun client(): RelayClient? {
        val url = relayUrl ?: return null
        val me = identity ?: return null
        val key = "$url|${me.first}"
        cachedRelay?.let { (k, relay) -> if (k == key) return relay }
        val relay = RelayClient(url, tickets(me))
        cachedRelay = key to relay
        // Every open project is bound to the previous client, so all of them are disconnected and
        // dropped. Callers of project() reopen them against the new client.
        for (coedit in open.values) coedit.disconnect()
        open.clear()
        return relay
    }

    private fun tickets(me: Pair<String, String>): CoeditTicketSource {
        val devRelay = settings.devCoeditRelay
        return if (devRelay != null) {
            DevCoeditTickets(devRelay, account = me.first, email = me.second)
        } else {
            // The session is read each time a ticket is requested, so a later session for the
            // same user id is used without rebuilding the client.
            BradaniaCoeditTickets {
                val session = account.session
                if (session == null) throw BradaniaApiError(401, "session_invalid")
                try {
                    api.coeditTicket(session)
                } catch (e: BradaniaApiError) {
                    // Session cleanup runs on its own coroutine, and the error is still rethrown
                    // to the caller.
                    if (e.sessionEnded) scope.launch { account.sessionEnded() }
                    throw e
                }
            }
        }
    }

    /** The keys tickets are checked against: the built-in ones plus any dev-relay keys. */
    private val ticketKeys: List<CoeditTicket.Key>
        get() = CoeditFeature.ticketKeys + devKeys

    /** For the dev relay, get the keys from the relay itself. */
    private suspend fun loadDevKeys() {
        val relay = settings.devCoeditRelay
        val me = identity
        // Keys are fetched once per relay. A failed fetch leaves the list empty, so the next call tries
        // again.
        if ((devKeys.isNotEmpty() && devKeysRelay == relay) || relay == null || me == null) return
        devKeys = runCatching {
            DevCoeditTickets(relay, account = me.first, email = me.second).keys()
        }.getOrElse { emptyList() }
        devKeysRelay = relay
    }

    /** How a project names its folder in shared metadata.
     *  Returns a bare name for a project directly inside the library, so that another device with a different library
     *  root resolves it — but a folder outside the library travels as its path.
     */
    private fun record(folder: File): String =
        if (folder.canonicalFile.parentFile == libraryRoot.canonicalFile) folder.name
        else folder.canonicalPath

    /** The local folder for a share record — by name, or (for a project outside the library) by path. */
    private fun folderOf(record: String): File {
        // This reverses record(). With the library at /lib, "Thesis" resolves to /lib/Thesis,
        // while "/other/Thesis" is used unchanged.
        val path = File(record)
        return if (path.isAbsolute) path else libraryRoot.resolve(record)
    }
}
