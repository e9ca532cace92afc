package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.hex
import com.bradania.latex.core.utf8OrNull
import com.bradania.latex.core.wireJson
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One shared project on this device. It keeps the folder, the CRDT documents ([CoeditDocuments],
 * cached by [CoeditStore]) and the relay in step: local changes go out as sealed [CoeditFrame]s
 * through the relay's socket, remote frames are merged and written back to the folder, and the
 * owner manages invites, join requests and the keyring ([CoeditKeyring], sent in
 * [CoeditEnvelope]s and rotated when someone is removed).
 */
class CoeditProject private constructor(
    private val store: CoeditStore,
    state: CoeditState,
    val folder: File,
    private var secret: CoeditSecrets,
    private val secrets: CoeditSecretStore,
    private val relay: CoeditRelay,
    private val ticketKeys: List<CoeditTicket.Key>,
    private val scope: CoroutineScope,
    private val docs: CoeditDocuments,
) {
    sealed interface Status {
        data object Synced : Status

        /** [frames] local changes are waiting for the relay. */
        data class Sending(val frames: Int) : Status
        data object Connecting : Status

        /** Not connected; the next attempt is in [retry] seconds (0: none planned). */
        data class Offline(val retry: Int) : Status

        /** Joined, waiting for the owner's approval. */
        data object Waiting : Status
        data class Ended(val ending: Ending) : Status
    }

    enum class Ending { REMOVED, DELETED, LEFT }

    /** A pending join request, opened with the invite's secret. */
    data class Request(
        val device: String,
        val account: String,
        val email: String,
        val deviceKey: String,
        /** The request's ticket vouches for [account] and [email]. */
        val verified: Boolean,
        /** The account is already a member, on another device. */
        val anotherDevice: Boolean,
    )

    /** Which device writes the project to Git. */
    sealed interface GitRole {
        data object None : GitRole
        data object Keeper : GitRole
        data class Other(val email: String?) : GitRole
    }

    var state: CoeditState = state
        private set

    private val statusFlow = MutableStateFlow<Status>(
        if (!state.ended) Status.Offline(0) else Status.Ended(if (state.deleted) Ending.DELETED else Ending.REMOVED),
    )
    val status: StateFlow<Status> = statusFlow
    private val relayStateFlow = MutableStateFlow<RelayState?>(null)
    val relayState: StateFlow<RelayState?> = relayStateFlow
    private val presenceFlow = MutableStateFlow<Map<String, CoeditPresence>>(emptyMap())

    /** Device → presence of the collaborators online. */
    val presence: StateFlow<Map<String, CoeditPresence>> = presenceFlow

    /** Called before remote changes are merged, so unsaved edits reach the folder first. */
    var beforeRemote: (() -> Unit)? = null

    /** Called with the folder paths that remote changes wrote or removed. */
    var changed: ((Set<String>) -> Unit)? = null

    internal var retry: Job? = null
    private var link: Job? = null
    private var socket: RelaySocket? = null
    private var ready = false
    private var attempts = 0
    private var here: CoeditPresence? = null
    private var ring: CoeditKeyring? = secret.ring()
    private val lock = Any()

    private val project get() = state.project
    private val device get() = state.device
    private val ownerKey get() = Base64URL.decode(state.ownerKey) ?: throw CoeditCryptoError()

    val isOwner: Boolean get() = state.role == CoeditState.Role.OWNER

    /** Device → e-mail of everyone who joined. */
    val people: Map<String, String> get() = synchronized(lock) { docs.people }

    /** The file the project compiles. */
    var main: String?
        get() = synchronized(lock) { docs.main }
        set(value) {
            synchronized(lock) { if (value != docs.main) publish(listOf(docs.setMain(value))) }
        }

    val gitRole: GitRole
        get() = when (val keeper = synchronized(lock) { docs.gitKeeper }) {
            null -> GitRole.None
            device -> GitRole.Keeper
            else -> GitRole.Other(people[keeper])
        }

    /** The relay's pending requests that open with one of our invites. */
    val requests: List<Request>
        get() {
            val relayState = relayState.value ?: return emptyList()
            return relayState.pending.mapNotNull { pending ->
                val invite = link(pending.invite)?.let(CoeditInvite::parse) ?: return@mapNotNull null
                val request = runCatching { invite.openRequest(pending.request, pending.device) }.getOrNull()
                    ?: return@mapNotNull null
                Request(
                    pending.device, pending.account, request.email, request.deviceKey,
                    CoeditTicket.vouches(request.ticket, pending.account, request.email, ticketKeys),
                    relayState.members.any { it.account == pending.account },
                )
            }
        }

    // MARK: connection

    fun connect() {
        if (state.ended || link?.isActive == true) return
        retry?.cancel()
        retry = null
        link = scope.launch { session() }
    }

    fun disconnect() {
        retry?.cancel()
        retry = null
        link?.cancel()
        link = null
        closeSocket()
        if (!state.ended) statusFlow.value = Status.Offline(0)
    }

    /** Stop sharing on this device: the cached state and the secrets go, the folder stays. */
    fun forget() {
        disconnect()
        store.delete()
        secrets.save(null, project)
    }

    /** Waits [wait] seconds, then clears the pending retry and reconnects. */
    private suspend fun scheduleRetry(wait: Int) {
        // delay is cancellable, so cancelling here skips reconnecting and leaves retry set.
        delay(wait.seconds)
        retry = null
        connect()
    }

    /** One connection: relay state, checkpoint, then the socket until it closes or fails. */
    private suspend fun session() {
        statusFlow.value = Status.Connecting
        val events = Channel<RelaySocketEvent>(Channel.UNLIMITED)
        try {
            refresh()
            if (state.ended) return
            if (ring == null) statusFlow.value = Status.Waiting else catchUp()
            socket = relay.socket(project, device, state.seq) { events.trySend(it) }
            for (event in events) {
                if (event !is RelaySocketEvent.Message) break
                val message = RelayMessage.decode(event.text) ?: continue
                if (!handle(message)) break
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Offline: tried again below.
        } finally {
            closeSocket()
        }
        if (state.ended) return
        val wait = 1 shl minOf(attempts++, 6)
        statusFlow.value = Status.Offline(wait)
        retry = scope.launch { scheduleRetry(wait) }
    }

    private fun closeSocket() {
        ready = false
        socket?.close()
        socket = null
    }

    /** Handles one socket message; false ends the connection so it starts again. */
    private suspend fun handle(message: RelayMessage): Boolean {
        when (message) {
            is RelayMessage.Ready -> {
                ready = true
                attempts = 0
                synchronized(lock) { store.outbox().forEach(::push) }
                sendPresence()
                showStatus()
            }
            is RelayMessage.Frame -> {
                if (ring == null) return true
                val box = message.data?.let(Base64URL::decode) ?: relay.frame(project, message.seq)
                if (ring?.key(CoeditPurpose.FRAME, message.epoch) == null) refresh()
                val key = ring?.key(CoeditPurpose.FRAME, message.epoch) ?: return false
                try {
                    receive(CoeditFrame.decode(CoeditCrypto.open(box, key, frameContext())), message.seq)
                } catch (e: CoeditCryptoError) {
                    // A frame that does not open is skipped.
                    synchronized(lock) { update(state.copy(seq = maxOf(state.seq, message.seq))) }
                }
            }
            is RelayMessage.Ack -> {
                store.dequeue(message.ref)
                showStatus()
            }
            is RelayMessage.Nack -> return false
            RelayMessage.State -> {
                val had = ring != null
                refresh()
                if (state.ended || had != (ring != null)) return false
            }
            is RelayMessage.Left ->
                if (message.device == device) {
                    end(Ending.REMOVED)
                    return false
                } else {
                    presenceFlow.value -= message.device
                }
            // A checkpoint the relay refuses is asked for again later; the connection stays.
            RelayMessage.CheckpointWanted -> runCatching { checkpoint() }
            is RelayMessage.Presence -> {
                val key = ring?.let { it.key(CoeditPurpose.PRESENCE, it.epoch) } ?: return true
                runCatching {
                    val plain = CoeditCrypto.open(Base64URL.decode(message.data)!!, key, presenceContext())
                    wireJson.decodeFromString(CoeditPresence.serializer(), plain.decodeToString())
                }.getOrNull()?.let { presenceFlow.value += message.device to it }
            }
        }
        return true
    }

    /** Fetches the relay's view: membership, a newer keyring, the end of the project. */
    private suspend fun refresh() {
        val relayState = try {
            relay.state(project, device)
        } catch (e: RelayError) {
            if (e.status == 404) end(Ending.DELETED)
            if (e.status == 403 && e.code != "plan_required") end(Ending.REMOVED)
            throw e
        }
        relayStateFlow.value = relayState
        val envelope = relayState.envelope
        if (envelope != null && envelope.epoch > (ring?.epoch ?: 0)) {
            saveSecrets(secret.withRing(envelope.open(project, device, secret.agreementKey(), ownerKey)))
        }
        if (state.role == CoeditState.Role.PENDING && ring != null) {
            synchronized(lock) { update(state.copy(role = CoeditState.Role.MEMBER)) }
        }
        if (isOwner && relayState.rotationNeeded) rotate(relayState)
    }

    private fun end(ending: Ending) {
        synchronized(lock) { update(state.copy(ended = true, deleted = ending == Ending.DELETED)) }
        statusFlow.value = Status.Ended(ending)
    }

    private fun showStatus() {
        if (state.ended || !ready) return
        val queued = store.outbox().size
        statusFlow.value = when {
            ring == null -> Status.Waiting
            queued == 0 -> Status.Synced
            else -> Status.Sending(queued)
        }
    }

    // MARK: frames

    private fun frameContext() = CoeditCrypto.context("frame", project)

    private fun presenceContext() = CoeditCrypto.context("presence", project)

    private fun checkpointContext(seq: Int) = CoeditCrypto.context("checkpoint", project, seq.toString())

    /** Records local changes, queues them and sends them when connected. Call with [lock] held. */
    private fun publish(entries: List<CoeditFrame.Entry>) {
        if (entries.isEmpty()) return
        for (entry in entries) store.append(entry.data, entry.doc)
        val frame = CoeditFrame(entries)
        val name = store.enqueue(frame)
        if (ready) push(CoeditStore.Outgoing(name, frame.encoded()))
        showStatus()
    }

    /** Seals a queued frame under the newest key; large frames go over REST. */
    private fun push(outgoing: CoeditStore.Outgoing) {
        val ring = ring ?: return
        val box = CoeditCrypto.seal(outgoing.frame, ring.key(CoeditPurpose.FRAME, ring.epoch)!!, frameContext())
        if (box.size <= SOCKET_FRAME) {
            socket?.send(RelayMessage.push(outgoing.name, ring.epoch, Base64URL.encode(box)))
        } else {
            scope.launch {
                runCatching { relay.postFrame(project, device, ring.epoch, box) }.onSuccess {
                    store.dequeue(outgoing.name)
                    showStatus()
                }
            }
        }
    }

    /** Merges a remote frame, then writes what it changed into the folder. */
    private suspend fun receive(frame: CoeditFrame, seq: Int) {
        beforeRemote?.invoke()
        val (paths, blobs) = synchronized(lock) {
            for (entry in frame.entries) capture(Base64URL.encode(entry.doc))
            val applied = frame.entries.fold(CoeditDocuments.Applied()) { sum, entry -> sum + docs.apply(entry) }
            for (entry in frame.entries) store.append(entry.data, entry.doc)
            update(state.copy(seq = maxOf(state.seq, seq)))
            materialize(applied)
        }
        val all = paths + fetch(blobs)
        if (all.isNotEmpty()) changed?.invoke(all)
    }

    /** A text file edited in the folder since it was last merged goes in first, so both edits merge. */
    private fun capture(id: String) {
        val path = state.written[id] ?: return
        val current = docs.text(id) ?: return
        val disk = runCatching { utf8OrNull(File(folder, path).readBytes()) }.getOrNull() ?: return
        if (disk != current) docs.setText(id, disk)?.let { publish(listOf(it)) }
    }

    /**
     * Brings the folder in line with the documents: removed and moved files, text files that
     * changed or were never written; returns the changed paths and the blobs to download.
     * Call with [lock] held.
     */
    private fun materialize(
        applied: CoeditDocuments.Applied,
    ): Pair<Set<String>, List<Pair<CoeditDocuments.File, String>>> {
        val files = docs.files
        val targets = CoeditPaths.resolve(files.map { it.id to it.path })
        val written = state.written.toMutableMap()
        val paths = mutableSetOf<String>()
        val fetch = mutableListOf<Pair<CoeditDocuments.File, String>>()
        for ((id, old) in state.written) {
            val target = targets[id]
            if (target == old) continue
            val data = if (target == null) null else runCatching { File(folder, old).readBytes() }.getOrNull()
            CoeditFolder.remove(old, folder)
            written.remove(id)
            paths += old
            if (target != null && data != null) {
                CoeditFolder.write(data, target, folder)
                written[id] = target
                paths += target
            }
        }
        for (file in files) {
            val target = targets.getValue(file.id)
            when (val kind = file.kind) {
                CoeditDocuments.Kind.Text -> if (written[file.id] == null || file.id in applied.texts) {
                    val text = docs.text(file.id) ?: continue
                    CoeditFolder.write(text.toByteArray(), target, folder)
                    written[file.id] = target
                    paths += target
                }
                is CoeditDocuments.Kind.Blob ->
                    if (written[file.id] == null ||
                        applied.tree && runCatching { sha256(File(folder, target).readBytes()) }.getOrNull() != kind.blob.sha256
                    ) {
                        fetch += file to target
                    }
            }
        }
        update(state.copy(written = written))
        docs.dropUnused()
        return paths to fetch
    }

    /** Downloads and writes blobs; returns the paths written. */
    private suspend fun fetch(blobs: List<Pair<CoeditDocuments.File, String>>): Set<String> =
        blobs.mapNotNull { (file, target) ->
            val blob = (file.kind as CoeditDocuments.Kind.Blob).blob
            val key = ring?.key(CoeditPurpose.BLOB, blob.epoch) ?: return@mapNotNull null
            val box = runCatching { relay.blob(project, blob.name) }.getOrNull() ?: return@mapNotNull null
            val data = runCatching { CoeditCrypto.open(box, key, blobContext(blob.name)) }.getOrNull()
                ?: return@mapNotNull null
            synchronized(lock) {
                CoeditFolder.write(data, target, folder)
                update(state.copy(written = state.written + (file.id to target)))
            }
            target
        }.toSet()

    private fun blobContext(name: String) = CoeditCrypto.context("blob", project, name)

    /** Loads the relay's checkpoint when it is newer than what we merged. */
    private suspend fun catchUp() {
        val mark = relayState.value?.checkpoint ?: return
        if (mark.seq <= state.seq) return
        val checkpoint = relay.checkpoint(project) ?: return
        val key = ring?.key(CoeditPurpose.CHECKPOINT, checkpoint.epoch) ?: throw CoeditCryptoError()
        receive(CoeditFrame.decode(CoeditCrypto.open(checkpoint.data, key, checkpointContext(checkpoint.seq))), checkpoint.seq)
        synchronized(lock) { store.replaceDocuments(docs.saved()) }
    }

    /** Stores every document, sealed, as the relay's checkpoint at our sequence number. */
    private suspend fun checkpoint() {
        val ring = ring ?: return
        val (seq, data) = synchronized(lock) {
            val saved = docs.saved()
            store.replaceDocuments(saved)
            state.seq to CoeditFrame(entries(saved)).encoded()
        }
        val key = ring.key(CoeditPurpose.CHECKPOINT, ring.epoch)!!
        relay.putCheckpoint(project, seq, ring.epoch, CoeditCrypto.seal(data, key, checkpointContext(seq)))
    }

    // MARK: edits and presence

    /** The editor saved [path]; its text goes out at once, an untracked file through a scan. */
    fun saved(path: String, text: String) {
        if (ring == null || state.ended) return
        synchronized(lock) {
            val id = state.written.entries.firstOrNull { it.value == path }?.key
            if (id != null && docs.text(id) != null) {
                docs.setText(id, text)?.let { publish(listOf(it)) }
                return
            }
        }
        scope.launch { runCatching { scan() } }
    }

    /**
     * Compares the folder with the documents: files deleted, edited or added in the folder go
     * out, files that arrived but were never written are written.
     */
    suspend fun scan() {
        // A member has nothing to merge into before the first frame or checkpoint.
        if (ring == null || state.ended || !isOwner && state.seq == 0) return
        val items = withContext(Dispatchers.IO) { CoeditFolder.scan(folder) }
        val uploads = mutableListOf<Triple<String, ByteArray, String?>>()
        val (paths, blobs) = synchronized(lock) {
            val files = docs.files.associateBy { it.id }
            val byPath = state.written.entries.associate { (id, path) -> path to id }
            val written = state.written.toMutableMap()
            val entries = mutableListOf<CoeditFrame.Entry>()
            for ((id, path) in state.written) if (path !in items && id in files) {
                entries += docs.remove(id)
                written.remove(id)
            }
            for ((path, item) in items.entries.sortedWith(CoeditProjectScanComparator())) {
                val file = byPath[path]?.let(files::get)
                val kind = file?.kind
                if (item.role == CoeditPaths.Role.TEXT) {
                    if (file != null && kind == CoeditDocuments.Kind.Text) {
                        docs.setText(file.id, item.data.decodeToString())?.let { entries += it }
                        continue
                    }
                    if (file != null) entries += docs.remove(file.id)
                    val added = docs.addText(path, item.data.decodeToString())
                    entries += added
                    written[Base64URL.encode(added.last().doc)] = path
                } else if (kind !is CoeditDocuments.Kind.Blob || kind.blob.sha256 != sha256(item.data)) {
                    uploads += Triple(path, item.data, file?.id)
                }
            }
            update(state.copy(written = written))
            publish(entries)
            materialize(CoeditDocuments.Applied())
        }
        for ((path, data, id) in uploads) upload(path, data, id)
        val all = paths + fetch(blobs)
        if (all.isNotEmpty()) changed?.invoke(all)
    }

    /** Seals a binary file to the relay under a name keyed by its hash, then lists it in the tree. */
    private suspend fun upload(path: String, data: ByteArray, id: String?) {
        val ring = ring ?: return
        val hash = sha256(data)
        val name = Base64URL.encode(CoeditCrypto.derive(ring.key(CoeditPurpose.BLOB_NAME, ring.epoch)!!, hash))
        val key = ring.key(CoeditPurpose.BLOB, ring.epoch)!!
        relay.putBlob(project, name, CoeditCrypto.seal(data, key, blobContext(name)))
        synchronized(lock) {
            val fileId = id ?: CoeditID.make()
            publish(listOf(docs.putBlob(path, CoeditDocuments.Blob(name, hash, data.size, ring.epoch), fileId)))
            update(state.copy(written = state.written + (fileId to path)))
        }
    }

    /** Tells the collaborators where we are: a file and, in it, a line. */
    fun present(file: String?, line: Int?) {
        here = CoeditPresence(state.email, file, line)
        sendPresence()
    }

    private fun sendPresence() {
        val presence = here ?: return
        val ring = ring ?: return
        if (!ready) return
        val plain = wireJson.encodeToString(CoeditPresence.serializer(), presence).toByteArray()
        val box = CoeditCrypto.seal(plain, ring.key(CoeditPurpose.PRESENCE, ring.epoch)!!, presenceContext())
        socket?.send(RelayMessage.presence(Base64URL.encode(box)))
    }

    // MARK: membership

    /** A member leaves; the owner ends the project for everyone. */
    suspend fun leave() {
        if (isOwner) relay.deleteProject(project) else relay.leave(project)
        end(if (isOwner) Ending.DELETED else Ending.LEFT)
        disconnect()
    }

    /** Removes [account] and rotates the keyring, so it reads nothing written from now on. */
    suspend fun remove(account: String) {
        relay.remove(project, account)
        rotate(relay.state(project, device).also { relayStateFlow.value = it })
    }

    suspend fun approve(request: Request) {
        val ring = ring ?: throw CoeditCryptoError()
        val signing = secret.signingKey() ?: throw CoeditCryptoError()
        val deviceKey = Base64URL.decode(request.deviceKey) ?: throw CoeditCryptoError()
        val cert = CoeditCrypto.sign(CoeditCrypto.signed(certContext(request.account, request.device), deviceKey), signing)
        val envelope = CoeditEnvelope.make(ring, project, request.device, deviceKey, signing)
        relay.approve(project, request.device, request.account, request.deviceKey, Base64URL.encode(cert), envelope)
        synchronized(lock) { publish(listOf(docs.setPerson(request.device, request.email))) }
        refresh()
    }

    suspend fun decline(request: Request) {
        relay.decline(project, request.device)
        refresh()
    }

    /** The owner's signature over a member device's key is its certificate. */
    private fun certContext(account: String, device: String) = CoeditCrypto.context("cert", project, account, device)

    /** A new key generation sealed to every certified member device. */
    private suspend fun rotate(relayState: RelayState) {
        val ring = ring?.rotated() ?: return
        val signing = secret.signingKey() ?: return
        val envelopes = relayState.members.flatMap { member -> member.devices.map { member.account to it } }
            .mapNotNull { (account, entry) ->
                val key = entry.deviceKey?.let(Base64URL::decode) ?: return@mapNotNull null
                val cert = entry.cert?.let(Base64URL::decode) ?: return@mapNotNull null
                if (!CoeditCrypto.verify(cert, CoeditCrypto.signed(certContext(account, entry.device), key), ownerKey)) {
                    return@mapNotNull null
                }
                entry.device to CoeditEnvelope.make(ring, project, entry.device, key, signing)
            }.toMap()
        relay.rotate(project, ring.epoch, envelopes)
        saveSecrets(secret.withRing(ring))
    }

    // MARK: invites

    suspend fun invite(): CoeditInvite {
        val invite = CoeditInvite.make(project)
        val meta = CoeditInviteMeta(state.name, state.email, ownerKey)
        relay.putInvite(project, invite.invite, invite.sealMeta(meta), Instant.now().plus(INVITE_LIFETIME))
        saveSecrets(secret.copy(invites = secret.invites + (invite.invite to invite.link)))
        refresh()
        return invite
    }

    suspend fun revoke(invite: String) {
        relay.deleteInvite(project, invite)
        saveSecrets(secret.copy(invites = secret.invites - invite))
        refresh()
    }

    /** The link of one of our invites. */
    fun link(invite: String): String? = secret.invites[invite]

    // MARK: git

    fun setGitKeeper(on: Boolean) {
        if (on) becomeGitKeeper() else standDownGitKeeper()
    }

    fun becomeGitKeeper() {
        synchronized(lock) { publish(listOf(docs.setGitKeeper(device))) }
    }

    fun standDownGitKeeper() {
        synchronized(lock) { if (docs.gitKeeper == device) publish(listOf(docs.setGitKeeper(null))) }
    }

    /** This device is about to sync with Git: with no keeper yet, it becomes the keeper. */
    fun willSyncGit() {
        if (gitRole == GitRole.None) becomeGitKeeper()
    }

    // MARK: storage

    private fun update(state: CoeditState) {
        this.state = state
        store.save(state)
    }

    private fun saveSecrets(secret: CoeditSecrets) {
        this.secret = secret
        ring = secret.ring()
        secrets.save(secret, project)
    }

    companion object {
        /** Larger sealed frames are posted over REST rather than the socket. */
        private const val SOCKET_FRAME = 512 * 1024
        private val INVITE_LIFETIME = Duration.ofDays(7)

        /** Compares two [Map.Entry]s by their keys. */
        private class CoeditProjectScanComparator : Comparator<Map.Entry<String, *>> {
            /**
             * Keys compare in natural String order, by UTF-16 code unit.
             */
            override fun compare(
                a: Map.Entry<String, *>,
                b: Map.Entry<String, *>,
            ): Int = compareValues(a.key, b.key)
        }

        private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).hex()

        private fun entries(saved: Map<String, ByteArray>) =
            saved.map { (id, data) -> CoeditFrame.Entry(Base64URL.decode(id)!!, data) }

        fun open(
            id: String,
            root: File,
            folder: File,
            secrets: CoeditSecretStore,
            relay: CoeditRelay,
            ticketKeys: List<CoeditTicket.Key>,
            scope: CoroutineScope,
        ): CoeditProject {
            val store = CoeditStore(root, id)
            val state = store.loadState() ?: throw CoeditCryptoError()
            val secret = secrets.load(id) ?: throw CoeditCryptoError()
            val saved = store.loadDocuments()
            val docs = if (CoeditDocuments.TREE in saved) CoeditDocuments.load(saved) else CoeditDocuments.empty()
            return CoeditProject(store, state, folder, secret, secrets, relay, ticketKeys, scope, docs)
        }

        /** Shares [folder] as a new project that we own; its files go out in the first frames. */
        suspend fun start(
            folder: File,
            record: String,
            projectName: String,
            owner: String,
            ownerEmail: String,
            root: File,
            secrets: CoeditSecretStore,
            relay: CoeditRelay,
            ticketKeys: List<CoeditTicket.Key>,
            scope: CoroutineScope,
        ): CoeditProject {
            val project = CoeditID.make()
            val device = CoeditID.make()
            val signing = P256Key.generate()
            val secret = CoeditSecrets(P256Key.generate())
                .copy(ownerSigningKey = Base64URL.encode(signing.raw))
                .withRing(CoeditKeyring.first(signing.publicKey))
            relay.create(project, device)
            secrets.save(secret, project)
            val store = CoeditStore(root, project)
            val state = CoeditState(project, device, CoeditState.Role.OWNER, projectName, owner, ownerEmail, record, signing.publicKey)
            store.save(state)
            val docs = CoeditDocuments.create()
            val coedit = CoeditProject(store, state, folder, secret, secrets, relay, ticketKeys, scope, docs)
            synchronized(coedit.lock) { coedit.publish(entries(docs.saved()) + docs.setPerson(device, ownerEmail)) }
            coedit.scan()
            return coedit
        }

        /** Asks to join through [invite]; the project waits for the owner's approval. */
        suspend fun join(
            invite: CoeditInvite,
            meta: CoeditInviteMeta,
            folder: File,
            record: String,
            ourPeer: String,
            ourEmail: String,
            ticket: String?,
            root: File,
            secrets: CoeditSecretStore,
            relay: CoeditRelay,
            ticketKeys: List<CoeditTicket.Key>,
            scope: CoroutineScope,
        ): CoeditProject {
            val device = CoeditID.make()
            val key = P256Key.generate()
            val ownerKey = Base64URL.decode(meta.ownerKey) ?: throw CoeditCryptoError()
            val request = invite.sealRequest(CoeditJoinRequest(key.publicKey, ourEmail, ticket ?: ""), device)
            relay.join(invite.project, invite.invite, device, request)
            val secret = CoeditSecrets(key)
            secrets.save(secret, invite.project)
            val store = CoeditStore(root, invite.project)
            val state = CoeditState(
                invite.project, device, CoeditState.Role.PENDING, meta.name, ourPeer, ourEmail, record, ownerKey, invite.invite,
            )
            store.save(state)
            return CoeditProject(store, state, folder, secret, secrets, relay, ticketKeys, scope, CoeditDocuments.empty())
        }

        /** What an invite leads to, read from the relay and opened with the link's secret. */
        suspend fun describe(invite: CoeditInvite, relay: CoeditRelay): CoeditInviteMeta =
            invite.openMeta(relay.invite(invite.project, invite.invite))
    }
}
