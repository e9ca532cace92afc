/*
 * Runs several CoeditProject instances against an in-memory relay inside one coroutine scope. The
 * tests poll observable state until files, presence, membership and key turnover reach each side.
 * The Relay fake keeps its frame log, members, pending joins, envelopes, invites, blobs and a
 * checkpoint in plain collections. It delivers JSON text to open socket callbacks synchronously.
 * share builds the common start: the owner starts and connects and issues an invite, then a member
 * joins, is approved and receives the files. Each test then cancels the scope to stop the
 * projects' background work.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.int
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CoeditProjectTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Keeps each project's secrets in a map, and saving null removes the entry.
     */
    private class Secrets : CoeditSecretStore {
        val saved = mutableMapOf<String, CoeditSecrets>()
        override fun load(project: String) = saved[project]
        override fun save(secrets: CoeditSecrets?, project: String) {
            if (secrets == null) saved.remove(project) else saved[project] = secrets
        }
    }

    /** The relay's frame log, membership and socket fan-out, in memory, for one project. */
    private class Relay : CoeditRelay {
        /**
         * The device that created the project; state reports the owner role for it alone.
         */
        var ownerDevice = ""
        val frames = mutableListOf<String>()
        val members = mutableMapOf("u-owner" to mutableListOf<RelayState.Device>())
        val pending = mutableListOf<RelayState.Pending>()
        val envelopes = mutableMapOf<String, CoeditEnvelope>()
        val invites = mutableMapOf<String, String>()
        val blobs = mutableMapOf<String, ByteArray>()
        val sockets = mutableMapOf<String, (RelaySocketEvent) -> Unit>()
        /**
         * Each rotate call records the new epoch and the devices that were given an envelope.
         */
        val rotations = mutableListOf<Pair<Int, Set<String>>>()
        /**
         * The account under which the next join request is filed, so a test must set it before
         * each join.
         */
        var joiner = "u-member"

        /** The last checkpoint; frames up to it are no longer served. */
        var mark: CoeditRelay.Checkpoint? = null
        var deleted = false

        /**
         * Delivers a message to every connected device except the one named, so a sender never
         * gets its own frame or presence back. Passing null reaches all devices.
         */
        fun tell(except: String?, text: String) =
            sockets.filterKeys { it != except }.values.forEach { it(RelaySocketEvent.Message(text)) }

        /**
         * A new frame's seq is one past the log size, so the first frame is seq 1 and the returned
         * seq equals the new size.
         */
        fun add(device: String, epoch: Int, data: String): Int {
            frames += """{"t":"frame","seq":${frames.size + 1},"epoch":$epoch,"device":"$device","data":"$data"}"""
            tell(device, frames.last())
            return frames.size
        }

        override suspend fun create(project: String, device: String) {
            ownerDevice = device
            members.getValue("u-owner") += RelayState.Device(device)
        }

        override suspend fun state(project: String, device: String): RelayState {
            // The creating device is owner, a device with an open join request is pending, and any
            // other device is member.
            val role = if (device == ownerDevice) "owner" else if (pending.any { it.device == device }) "pending" else "member"
            return RelayState(
                project, "u-owner", 1, frames.size, RelayState.You(role, device), mark?.let { RelayState.Checkpoint(it.seq, it.epoch) },
                members.map { (account, devices) -> RelayState.Member(account, devices.toList()) }, envelopes[device],
                false, pending.toList(), invites.keys.map { RelayState.Invite(it, "2030-01-01T00:00:00Z") },
            )
        }

        /**
         * The join becomes a pending request, and a state message tells every open socket so the
         * owner learns of it.
         */
        override suspend fun join(project: String, invite: String, device: String, request: String) {
            pending += RelayState.Pending(device, joiner, invite, request)
            tell(null, """{"t":"state"}""")
        }

        override suspend fun approve(
            project: String, device: String, account: String, deviceKey: String, cert: String, envelope: CoeditEnvelope,
        ) {
            // Approval clears the request, adds the device under its account and stores its
            // envelope, which state then hands back to that device.
            pending.removeAll { it.device == device }
            members.getOrPut(account) { mutableListOf() } += RelayState.Device(device, deviceKey, cert)
            envelopes[device] = envelope
            tell(null, """{"t":"state"}""")
        }

        override suspend fun socket(project: String, device: String, after: Int, events: (RelaySocketEvent) -> Unit): RelaySocket {
            sockets[device] = events
            // Replays the frames after the later of the client's seq and the checkpoint seq, then
            // sends ready with the log size. For example, with 5 frames, after 2 and a checkpoint
            // at 3, drop(3) replays seq 4 and 5.
            frames.drop(maxOf(after, mark?.seq ?: 0)).forEach { events(RelaySocketEvent.Message(it)) }
            events(RelaySocketEvent.Message("""{"t":"ready","seq":${frames.size}}"""))
            return object : RelaySocket {
                override fun close() {
                    // Removes the entry only while it still holds this callback, so a newer socket
                    // for the same device stays registered.
                    sockets.remove(device, events)
                }

                override fun send(text: String) {
                    val message = jsonObjectOf(text)!!
                    // Presence is forwarded to the other devices. Only push messages become
                    // frames, and each is answered with an ack carrying the client's ref and the
                    // assigned seq.
                    if (message.string("t") == "presence") {
                        tell(device, """{"t":"presence","device":"$device","data":"${message.string("data")}"}""")
                    }
                    if (message.string("t") != "push") return
                    val seq = add(device, message.int("epoch")!!, message.string("data")!!)
                    events(RelaySocketEvent.Message("""{"t":"ack","ref":"${message.string("ref")}","seq":$seq}"""))
                }
            }
        }

        /**
         * Stores the posted bytes base64url-encoded as the frame's data and returns its seq.
         */
        override suspend fun postFrame(project: String, device: String, epoch: Int, data: ByteArray) =
            add(device, epoch, Base64URL.encode(data))

        override suspend fun putInvite(project: String, invite: String, meta: String, expiresAt: Instant) {
            invites[invite] = meta
        }

        override suspend fun invite(project: String, invite: String) = invites.getValue(invite)
        override suspend fun putBlob(project: String, name: String, data: ByteArray) = blobs.set(name, data)
        override suspend fun blob(project: String, name: String) = blobs[name]
        override suspend fun blobs(project: String) = blobs.keys.toList()
        override suspend fun checkpoint(project: String) = mark
        override suspend fun putCheckpoint(project: String, seq: Int, epoch: Int, data: ByteArray) {
            mark = CoeditRelay.Checkpoint(seq, epoch, data)
        }
        override suspend fun frame(project: String, seq: Int) = TODO()
        override suspend fun leave(project: String) = TODO()
        override suspend fun deleteProject(project: String) {
            deleted = true
        }

        override suspend fun decline(project: String, device: String) {
            pending.removeAll { it.device == device }
        }

        override suspend fun rotate(project: String, epoch: Int, envelopes: Map<String, CoeditEnvelope>) {
            rotations += epoch to envelopes.keys
            // New envelopes replace old ones per device, so a later state call hands the rotated
            // key to each remaining device.
            this.envelopes += envelopes
        }

        override suspend fun remove(project: String, account: String) {
            // Each device of the removed account is sent a left message on its own socket.
            members.remove(account)?.forEach { sockets[it.device]?.invoke(RelaySocketEvent.Message("""{"t":"left","device":"${it.device}"}""")) }
        }

        override suspend fun deleteBlob(project: String, name: String) = TODO()
        override suspend fun deleteInvite(project: String, invite: String) {
            invites.remove(invite)
        }
    }

    /**
     * Polls every 20 ms and fails the test with a timeout after 20 seconds.
     */
    private suspend fun until(done: () -> Boolean) = withTimeout(20_000) { while (!done()) delay(20) }

    private data class Shared(val relay: Relay, val owner: CoeditProject, val member: CoeditProject, val ours: File, val theirs: File)

    /** The owner shares a folder; the member joins through an invite, is approved and gets the files. */
    private suspend fun share(scope: CoroutineScope): Shared {
        val relay = Relay()
        /**
         * Binary content, compared byte for byte once it reaches the member.
         */
        val figure = byteArrayOf(-119, 80, 78, 71, 0, 1)
        val ours = tmp.newFolder("ours")
        File(ours, "main.tex").writeText("Hello.\n")
        File(ours, "fig/plot.png").apply { parentFile.mkdirs() }.writeBytes(figure)
        val owner = CoeditProject.start(
            ours, "ours", "Thesis", "u-owner", "o@x.org", tmp.newFolder("a"), Secrets(), relay, emptyList(), scope,
        )
        owner.connect()
        val invite = owner.invite()
        /**
         * The invite metadata is read back from the relay through the parsed link, before the
         * member has joined.
         */
        val meta = CoeditProject.describe(CoeditInvite.parse(invite.link)!!, relay)
        assertEquals("Thesis", meta.name)

        val theirs = tmp.newFolder("theirs")
        val member = CoeditProject.join(
            invite, meta, theirs, "theirs", "u-member", "m@x.org", null, tmp.newFolder("b"), Secrets(), relay, emptyList(), scope,
        )
        member.connect()
        /**
         * Approval has to wait until the join request shows up in the owner's request list.
         */
        until { owner.requests.isNotEmpty() }
        owner.approve(owner.requests.single().also { assertEquals("m@x.org", it.email) })

        /**
         * Both the figure in a subfolder and the member's list of two people must arrive before
         * the checks below.
         */
        until { File(theirs, "fig/plot.png").isFile && member.people.size == 2 }
        assertEquals("Hello.\n", File(theirs, "main.tex").readText())
        assertArrayEquals(figure, File(theirs, "fig/plot.png").readBytes())
        /**
         * people maps a device to the email of its account.
         */
        assertEquals("o@x.org", member.people[owner.state.device])
        assertEquals(CoeditState.Role.MEMBER, member.state.role)
        return Shared(relay, owner, member, ours, theirs)
    }

    @Test
    fun invitedMemberIsApprovedGetsTheFilesAndItsEditAndPlaceReachTheOwner() = runBlocking {
        // The SupervisorJob keeps one failing child from cancelling the others. The scope is
        // cancelled at the end so background work stops.
        val scope = CoroutineScope(coroutineContext + SupervisorJob())
        val (_, owner, member, ours) = share(scope)
        member.saved("main.tex", "Hello, all.\n")
        until { File(ours, "main.tex").readText() == "Hello, all.\n" }
        until { owner.status.value == CoeditProject.Status.Synced && member.status.value == CoeditProject.Status.Synced }

        member.present("main.tex", 3)
        // Presence is keyed by the member's device and holds its email, the file and the number
        // passed to present.
        until { owner.presence.value[member.state.device] == CoeditPresence("m@x.org", "main.tex", 3) }
        scope.cancel()
    }

    @Test
    fun ownerKeepsGitDeclinesRevokesRemovesAMemberAndStops() = runBlocking {
        val scope = CoroutineScope(coroutineContext + SupervisorJob())
        val (relay, owner, member, ours) = share(scope)
        // Once the owner keeps git, members report the git role as held by another account, named
        // by its email.
        owner.setGitKeeper(true)
        until { member.gitRole == CoeditProject.GitRole.Other("o@x.org") }
        // The relay asks the member for a checkpoint; a later member starts from it, the frames before it gone.
        relay.sockets.getValue(member.state.device)(RelaySocketEvent.Message("""{"t":"checkpointWanted"}"""))
        until { relay.mark != null }

        // A second member is approved, a third declined; the invite is revoked.
        val invite = owner.invite()
        val meta = CoeditProject.describe(invite, relay)
        suspend fun join(account: String, email: String, folder: File): CoeditProject {
            relay.joiner = account
            return CoeditProject.join(
                invite, meta, folder, folder.name, account, email, null, tmp.newFolder(), Secrets(), relay, emptyList(), scope,
            )
        }
        val second = join("u-second", "s@x.org", tmp.newFolder("second")).also { it.connect() }
        until { owner.requests.size == 1 }
        owner.approve(owner.requests.single())
        // The third project is never connected, yet its request still reaches the owner, so
        // joining alone files it.
        join("u-third", "t@x.org", tmp.newFolder("third"))
        until { owner.requests.size == 1 }
        owner.decline(owner.requests.single())
        assertEquals(emptyList<CoeditProject.Request>(), owner.requests)
        owner.revoke(invite.invite)
        assertEquals(null, owner.link(invite.invite))
        // One invite remains, because only the invite made in this test was revoked and share's
        // invite is still stored.
        assertEquals(1, owner.relayState.value!!.invites.size)

        // The removed member ends; the key turns over to the one who stays, who still reads the owner.
        until { File(second.folder, "fig/plot.png").isFile && second.gitRole == CoeditProject.GitRole.Other("o@x.org") }
        // The checkpoint's seq is positive, so the relay served the second member only frames
        // after it.
        assertEquals(true, relay.mark!!.seq > 0)
        owner.remove("u-member")
        until { member.status.value == CoeditProject.Status.Ended(CoeditProject.Ending.REMOVED) }
        // Removal turns the key to epoch 2, with an envelope only for the second member's device.
        assertEquals(listOf(2 to setOf(second.state.device)), relay.rotations)
        // The owner writes the file and reports the save. The new text must still reach the
        // remaining member after the key turnover.
        File(ours, "main.tex").writeText("Turned over.\n")
        owner.saved("main.tex", "Turned over.\n")
        until { File(second.folder, "main.tex").readText() == "Turned over.\n" }

        owner.leave()
        // The owner leaving deletes the project on the relay, and the owner's status ends as
        // DELETED.
        assertEquals(true, relay.deleted)
        assertEquals(CoeditProject.Status.Ended(CoeditProject.Ending.DELETED), owner.status.value)
        scope.cancel()
    }
}
