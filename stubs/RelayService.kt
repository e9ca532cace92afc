// Stands in for the co-edit relay (core/coedit/RelayClient.kt): dev tickets, projects, invites, joins, frames, checkpoints, blobs and presence, in memory.
package stubs

import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The relay on one port: REST under /v1/projects, the socket at /v1/projects/{p}/socket, and the dev
 * tickets (ES256 under a key pair made at start) at /dev/ticket and /dev/keys.
 */
class RelayService {
    private class Refusal(val status: Int, val code: String) : Exception(code)
    private class Claims(val sub: String, val plan: String)
    private class Device(val device: String, val deviceKey: String? = null, val cert: String? = null)
    private class Pending(val device: String, val account: String, val invite: String, val request: String, val at: String)
    private class Frame(val seq: Int, val epoch: Int, val device: String, val data: ByteArray)
    private class Mark(val seq: Int, val epoch: Int, val data: ByteArray)

    private class Project(val id: String, val owner: String) {
        var epoch = 1
        var seq = 0
        var rotationNeeded = false
        var checkpoint: Mark? = null
        val members = linkedMapOf<String, MutableList<Device>>()
        val envelopes = mutableMapOf<String, JsonElement>()
        val invites = linkedMapOf<String, Pair<String, Instant>>()
        val pending = mutableListOf<Pending>()
        val frames = mutableListOf<Frame>()
        val blobs = linkedMapOf<String, ByteArray>()
        val sockets = mutableMapOf<String, Socket>()
        val presence = mutableMapOf<String, String>()
    }

    private val server = MockWebServer()
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val kid = "dev-" + randomHex(4)
    private val projects = mutableMapOf<String, Project>()
    private val lock = Any()

    /** Starts on 127.0.0.1 and points the app at it. */
    fun start(launch: Launch) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = "http://127.0.0.1:${server.port}"
        println("Co-edit relay: $base")
        launch.env["BRADANIA_LATEX_DEV_COEDIT"] = base
    }

    private fun answer(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl!!
        val path = url.pathSegments
        when {
            request.method == "POST" && path == listOf("dev", "ticket") -> ticket(body(request))
            request.method == "GET" && path == listOf("dev", "keys") -> json(buildJsonObject { put("keys", buildJsonArray { add(jwk()) }) })
            path.size >= 2 && path[0] == "v1" && path[1] == "projects" -> projects(request, url, claims(request), path.drop(2))
            else -> throw Refusal(404, "not_found")
        }
    } catch (e: Refusal) {
        json(buildJsonObject { put("error", buildJsonObject { put("code", e.code); put("reason", e.code) }) }, e.status)
    }

    // ---- tickets -------------------------------------------------------------

    private fun ticket(body: JsonObject): MockResponse {
        val sub = body.text("sub")?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "sub")
        val email = body.text("email") ?: throw Refusal(400, "email")
        val expiresAt = Instant.now().plusSeconds(3600)
        val header = buildJsonObject { put("alg", "ES256"); put("kid", kid); put("typ", "JWT") }
        val claims = buildJsonObject {
            put("aud", AUDIENCE); put("sub", sub); put("plan", body.text("plan") ?: "free")
            put("eml", emailHash(sub, email)); put("exp", expiresAt.epochSecond)
        }
        val input = b64(header.toString().toByteArray()) + "." + b64(claims.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(keyPair.private); update(input.toByteArray()); sign()
        }
        return json(buildJsonObject { put("ticket", input + "." + b64(signature)); put("expiresAt", expiresAt.toString()) })
    }

    /** The ticket's eml: base64url SHA-256 over the netstrings of "email", the account and the trimmed, lower-cased address. */
    private fun emailHash(account: String, email: String): String {
        val context = listOf("email", account, email.trim().lowercase()).joinToString("") { "${it.toByteArray().size}:$it," }
        return b64(MessageDigest.getInstance("SHA-256").digest(context.toByteArray()))
    }

    private fun jwk(): JsonObject {
        val point = (keyPair.public as ECPublicKey).w
        fun coordinate(n: BigInteger) = b64(n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it })
        return buildJsonObject {
            put("kty", "EC"); put("crv", "P-256"); put("kid", kid); put("alg", "ES256"); put("use", "sig")
            put("x", coordinate(point.affineX)); put("y", coordinate(point.affineY))
        }
    }

    /** The Bearer ticket, checked on every call: our signature, the audience and the expiry. */
    private fun claims(request: RecordedRequest): Claims {
        val parts = request.getHeader("Authorization")?.removePrefix("Bearer ")?.split('.')
        val ok = parts != null && parts.size == 3 && runCatching {
            Signature.getInstance("SHA256withECDSAinP1363Format").run {
                initVerify(keyPair.public); update("${parts[0]}.${parts[1]}".toByteArray())
                verify(Base64.getUrlDecoder().decode(parts[2]))
            }
        }.getOrDefault(false)
        val claims = if (ok) runCatching { parse(Base64.getUrlDecoder().decode(parts!![1])) }.getOrNull() else null
        val sub = claims?.text("sub")
        if (claims == null || sub.isNullOrEmpty() || claims.text("aud") != AUDIENCE ||
            (claims["exp"]?.jsonPrimitive?.longOrNull ?: 0) <= Instant.now().epochSecond
        ) throw Refusal(401, "ticket_invalid")
        return Claims(sub, claims.text("plan") ?: "free")
    }

    // ---- projects ------------------------------------------------------------

    private fun projects(request: RecordedRequest, url: HttpUrl, me: Claims, path: List<String>): MockResponse {
        val method = request.method
        if (path.isEmpty() && method == "POST") return create(body(request), me)
        val project = path.firstOrNull()?.let(projects::get) ?: throw Refusal(404, "no_project")
        val what = path.getOrNull(1)
        val name = path.getOrNull(2)
        val sub = me.sub
        fun owner() { if (sub != project.owner) throw Refusal(403, "not_owner") }
        fun member() { if (sub !in project.members) throw Refusal(403, "not_member") }
        when {
            what == null && method == "GET" -> return json(state(project, sub, url.queryParameter("device")))
            what == null && method == "DELETE" -> { owner(); delete(project) }
            what == "invites" && name != null && method == "PUT" -> {
                owner()
                val body = body(request)
                val expiresAt = runCatching { Instant.parse(body.text("expiresAt")) }.getOrNull() ?: throw Refusal(400, "expiresAt")
                project.invites[name] = (body.text("meta") ?: throw Refusal(400, "meta")) to expiresAt
            }
            what == "invites" && name != null && method == "GET" ->
                return json(buildJsonObject { put("meta", invite(project, name)) })
            what == "invites" && name != null && method == "DELETE" -> { owner(); project.invites.remove(name) }
            what == "join" && method == "POST" -> join(project, body(request), sub)
            what == "approve" && method == "POST" -> { owner(); approve(project, body(request)) }
            what == "decline" && method == "POST" -> {
                owner()
                val device = body(request).text("device") ?: throw Refusal(400, "device")
                project.pending.removeAll { it.device == device }
                project.sockets[device]?.send(STATE)
            }
            what == "remove" && method == "POST" -> {
                owner()
                val account = body(request).text("account") ?: throw Refusal(400, "account")
                if (account == project.owner) throw Refusal(400, "owner")
                drop(project, account)
            }
            what == "leave" && method == "POST" -> {
                member()
                if (sub == project.owner) throw Refusal(400, "owner")
                drop(project, sub)
            }
            what == "rotate" && method == "POST" -> { owner(); rotate(project, body(request)) }
            what == "checkpoint" && method == "PUT" -> {
                member()
                val seq = url.queryParameter("seq")?.toIntOrNull()
                val epoch = url.queryParameter("epoch")?.toIntOrNull()
                if (seq == null || epoch == null || seq > project.seq || seq < (project.checkpoint?.seq ?: 0)) throw Refusal(400, "seq")
                project.checkpoint = Mark(seq, epoch, request.body.readByteArray())
            }
            what == "checkpoint" && method == "GET" -> {
                member()
                val mark = project.checkpoint ?: throw Refusal(404, "no_checkpoint")
                return bytes(mark.data).addHeader("X-Coedit-Seq", mark.seq).addHeader("X-Coedit-Epoch", mark.epoch)
            }
            what == "frames" && name == null && method == "POST" -> {
                member()
                val device = url.queryParameter("device") ?: throw Refusal(400, "device")
                val epoch = url.queryParameter("epoch")?.toIntOrNull()
                if (epoch != project.epoch) throw Refusal(409, "epoch")
                return json(buildJsonObject { put("seq", append(project, device, epoch, request.body.readByteArray())) })
            }
            what == "frames" && name != null && method == "GET" -> {
                member()
                return bytes(project.frames.firstOrNull { "${it.seq}" == name }?.data ?: throw Refusal(404, "no_frame"))
            }
            what == "blobs" && name == null && method == "GET" -> {
                member()
                return json(buildJsonObject {
                    put("blobs", buildJsonArray { project.blobs.keys.forEach { add(buildJsonObject { put("name", it) }) } })
                })
            }
            what == "blobs" && name != null && method == "GET" -> { member(); return bytes(project.blobs[name] ?: throw Refusal(404, "no_blob")) }
            what == "blobs" && name != null && method == "PUT" -> { member(); project.blobs[name] = request.body.readByteArray() }
            what == "blobs" && name != null && method == "DELETE" -> { member(); project.blobs.remove(name) }
            what == "socket" && method == "GET" -> {
                val device = url.queryParameter("device") ?: throw Refusal(400, "device")
                if (!holds(project, sub, device)) throw Refusal(403, "not_member")
                val after = url.queryParameter("after")?.toIntOrNull() ?: 0
                return MockResponse().withWebSocketUpgrade(Socket(project, device, sub, after))
            }
            else -> throw Refusal(404, "not_found")
        }
        return json(JsonObject(emptyMap()))
    }

    private fun create(body: JsonObject, me: Claims): MockResponse {
        val id = body.text("project") ?: throw Refusal(400, "project")
        val device = body.text("device") ?: throw Refusal(400, "device")
        if (me.plan !in PLANS) throw Refusal(403, "plan_required")
        if (projects.values.count { it.owner == me.sub } >= MAXIMUM_PROJECTS) throw Refusal(403, "too_many_projects")
        if (id in projects) throw Refusal(409, "project_exists")
        projects[id] = Project(id, me.sub).apply { members[me.sub] = mutableListOf(Device(device)) }
        return json(JsonObject(emptyMap()))
    }

    /** The caller's own device: one of its account's member devices, or its pending request. */
    private fun holds(project: Project, account: String, device: String) =
        project.members[account]?.any { it.device == device } == true ||
            project.pending.any { it.device == device && it.account == account }

    private fun state(project: Project, sub: String, device: String?): JsonObject {
        val role = when {
            sub == project.owner -> "owner"
            sub in project.members -> "member"
            project.pending.any { it.device == device && it.account == sub } -> "pending"
            else -> throw Refusal(403, "not_member")
        }
        val owner = role == "owner"
        val now = Instant.now()
        return buildJsonObject {
            put("project", project.id); put("owner", project.owner); put("epoch", project.epoch); put("seq", project.seq)
            put("you", buildJsonObject { put("role", role); device?.let { put("device", it) } })
            project.checkpoint?.let { mark -> put("checkpoint", buildJsonObject { put("seq", mark.seq); put("epoch", mark.epoch) }) }
            put("members", buildJsonArray {
                project.members.forEach { (account, devices) ->
                    add(buildJsonObject {
                        put("account", account)
                        put("devices", buildJsonArray {
                            devices.forEach { d ->
                                add(buildJsonObject {
                                    put("device", d.device); d.deviceKey?.let { put("deviceKey", it) }; d.cert?.let { put("cert", it) }
                                })
                            }
                        })
                    })
                }
            })
            if (device != null && project.members[sub]?.any { it.device == device } == true) {
                project.envelopes[device]?.let { put("envelope", it) }
            }
            put("rotationNeeded", project.rotationNeeded)
            put("pending", buildJsonArray {
                if (owner) project.pending.forEach { p ->
                    add(buildJsonObject {
                        put("device", p.device); put("account", p.account); put("invite", p.invite); put("request", p.request); put("at", p.at)
                    })
                }
            })
            put("invites", buildJsonArray {
                if (owner) project.invites.filterValues { it.second.isAfter(now) }.forEach { (invite, value) ->
                    add(buildJsonObject { put("invite", invite); put("expiresAt", value.second.toString()) })
                }
            })
        }
    }

    /** The invite's sealed meta; refused when it is unknown (or revoked) or has expired. */
    private fun invite(project: Project, invite: String): String {
        val (meta, expiresAt) = project.invites[invite] ?: throw Refusal(404, "no_invite")
        if (!expiresAt.isAfter(Instant.now())) throw Refusal(410, "invite_expired")
        return meta
    }

    private fun join(project: Project, body: JsonObject, account: String) {
        val inviteId = body.text("invite") ?: throw Refusal(400, "invite")
        invite(project, inviteId)
        val device = body.text("device") ?: throw Refusal(400, "device")
        val request = body.text("request") ?: throw Refusal(400, "request")
        project.pending.removeAll { it.device == device }
        project.pending += Pending(device, account, inviteId, request, Instant.now().toString())
        fan(project, STATE)
    }

    private fun approve(project: Project, body: JsonObject) {
        val device = body.text("device")
        val account = body.text("account")
        val pending = project.pending.firstOrNull { it.device == device && it.account == account } ?: throw Refusal(404, "no_request")
        val envelope = body["envelope"] as? JsonObject ?: throw Refusal(400, "envelope")
        project.pending.remove(pending)
        project.members.getOrPut(pending.account) { mutableListOf() } += Device(pending.device, body.text("deviceKey"), body.text("cert"))
        project.envelopes[pending.device] = envelope
        fan(project, STATE)
    }

    /** An account goes (removed or leaving): its devices are told `left`, and the owner must rotate the keys. */
    private fun drop(project: Project, account: String) {
        val devices = project.members.remove(account) ?: throw Refusal(404, "no_member")
        project.rotationNeeded = true
        for (device in devices) {
            project.envelopes.remove(device.device)
            project.presence.remove(device.device)
            fan(project, left(device.device), toAll = true)
            project.sockets.remove(device.device)?.ws?.close(1000, null)
        }
    }

    private fun rotate(project: Project, body: JsonObject) {
        val epoch = body["epoch"]?.jsonPrimitive?.intOrNull
        if (epoch != project.epoch + 1) throw Refusal(409, "epoch")
        val devices = project.members.values.flatten().map { it.device }.toSet()
        (body["envelopes"] as? JsonArray ?: throw Refusal(400, "envelopes")).forEach { item ->
            val entry = item.jsonObject
            val device = entry.text("device")
            val envelope = entry["envelope"] as? JsonObject
            if (device in devices && envelope != null) project.envelopes[device!!] = envelope
        }
        project.epoch = epoch
        project.rotationNeeded = false
        fan(project, STATE, toAll = true)
    }

    private fun delete(project: Project) {
        projects.remove(project.id)
        fan(project, STATE, toAll = true)
        project.sockets.values.forEach { it.ws?.close(1000, null) }
        project.sockets.clear()
    }

    /** Numbers a frame (1, 2, ... per project) and sends it to the other member devices; now and then asks for a checkpoint. */
    private fun append(project: Project, device: String, epoch: Int, data: ByteArray): Int {
        val frame = Frame(++project.seq, epoch, device, data)
        project.frames += frame
        fan(project, frameMessage(frame), except = device)
        if ((frame.seq - (project.checkpoint?.seq ?: 0)) % CHECKPOINT_EVERY == 0) project.sockets[device]?.send(CHECKPOINT_WANTED)
        return frame.seq
    }

    /** Sends [text] to the sockets of member devices (of every device with [toAll]), leaving out [except]. */
    private fun fan(project: Project, text: String, except: String? = null, toAll: Boolean = false) {
        for (socket in project.sockets.values) {
            if (socket.device != except && (toAll || socket.account in project.members)) socket.send(text)
        }
    }

    /** One device's socket: frames after `after` (or after the checkpoint), `ready`, then pushes and presence both ways. */
    private inner class Socket(val project: Project, val device: String, val account: String, val after: Int) : WebSocketListener() {
        var ws: WebSocket? = null

        fun send(text: String) { ws?.send(text) }

        private val member get() = account in project.members && projects[project.id] === project

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            ws = webSocket
            project.sockets.put(device, this)?.takeIf { it !== this }?.ws?.close(1000, null)
            if (member) {
                val from = maxOf(after, project.checkpoint?.seq ?: 0)
                project.frames.filter { it.seq > from }.forEach { send(frameMessage(it)) }
            }
            send(buildJsonObject {
                put("t", "ready"); put("seq", project.seq)
                project.checkpoint?.let { mark -> put("checkpoint", buildJsonObject { put("seq", mark.seq); put("epoch", mark.epoch) }) }
            }.toString())
            if (member) project.presence.filterKeys { it != device }.forEach { (other, data) -> send(presence(other, data)) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val message = runCatching { parse(text.toByteArray()) }.getOrNull() ?: return@synchronized
            val ref = message.text("ref")
            fun nack(code: String) = send(buildJsonObject { put("t", "nack"); ref?.let { put("ref", it) }; put("code", code) }.toString())
            if (!member) return@synchronized nack("not_member")
            when (message.text("t")) {
                "push" -> {
                    val epoch = message["epoch"]?.jsonPrimitive?.intOrNull
                    val data = message.text("data")?.let { runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull() }
                    when {
                        ref == null || data == null -> nack("invalid")
                        epoch != project.epoch -> nack("epoch")
                        else -> {
                            val seq = append(project, device, epoch, data)
                            send(buildJsonObject { put("t", "ack"); put("ref", ref); put("seq", seq) }.toString())
                        }
                    }
                }
                "presence" -> message.text("data")?.let { data ->
                    project.presence[device] = data
                    fan(project, presence(device, data), except = device)
                }
                else -> nack("invalid")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        /** The device went offline: the others drop its presence. */
        private fun gone() = synchronized(lock) {
            if (project.sockets[device] !== this) return@synchronized
            project.sockets.remove(device)
            if (project.presence.remove(device) != null) fan(project, left(device))
        }
    }

    // ---- wire ----------------------------------------------------------------

    private fun frameMessage(frame: Frame) = buildJsonObject {
        put("t", "frame"); put("seq", frame.seq); put("epoch", frame.epoch); put("device", frame.device)
        if (frame.data.size <= SOCKET_FRAME) put("data", b64(frame.data)) else put("size", frame.data.size)
    }.toString()

    private fun presence(device: String, data: String) =
        buildJsonObject { put("t", "presence"); put("device", device); put("data", data) }.toString()

    private fun left(device: String) = buildJsonObject { put("t", "left"); put("device", device) }.toString()

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { parse(request.body.readByteArray()) }.getOrNull() ?: throw Refusal(400, "invalid_body")

    private fun parse(data: ByteArray): JsonObject = Json.parseToJsonElement(data.decodeToString()).jsonObject

    private fun JsonObject.text(key: String): String? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

    private fun json(body: JsonObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun bytes(data: ByteArray) =
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(data))

    private fun b64(data: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    private companion object {
        const val AUDIENCE = "bradania-coedit"
        val PLANS = setOf("plus", "pro")
        const val MAXIMUM_PROJECTS = 20
        const val CHECKPOINT_EVERY = 100
        const val SOCKET_FRAME = 512 * 1024
        val STATE = """{"t":"state"}"""
        val CHECKPOINT_WANTED = """{"t":"checkpointWanted"}"""
    }
}
