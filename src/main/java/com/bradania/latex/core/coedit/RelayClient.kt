/*
 * Maps each relay operation onto an HTTP request under `/v1/projects/<project>/...`, sending
 * either a JSON object or raw bytes, and reads JSON fields or headers out of the reply. Every REST
 * method goes through `call`. It attaches a bearer ticket, returns any 2xx response as-is, and
 * turns every other status into a `RelayError`. After a 401 it loops exactly once more with a
 * refreshed ticket. `path` and `url` percent-encode every segment and sort query keys, so
 * identical inputs always produce the same URL. `socket` builds its request the same way but hands
 * it to OkHttp, with no retry.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Http
import com.bradania.latex.core.HttpResponse
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.errorCode
import com.bradania.latex.core.int
import com.bradania.latex.core.isoText
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import com.bradania.latex.core.wireJson
import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Bearer-authenticated client for the relay's `/v1/projects` REST surface.
 * Tickets are fetched from the injected source, and a 401 refreshes the
 * ticket once and retries.
 */
class RelayClient(
    val base: String,
    private val tickets: CoeditTicketSource,
    private val http: Http = UrlConnectionHttp(),
    private val sockets: OkHttpClient = OkHttpClient(),
) : CoeditRelay {

    override suspend fun create(project: String, device: String) {
        call("POST", "/v1/projects", json = buildJsonObject {
            put("project", project); put("device", device)
        })
    }

    override suspend fun state(project: String, device: String): RelayState {
        val response = call("GET", path(project), query = mapOf("device" to device))
        // A body that does not match `RelayState` makes the serializer throw its own exception
        // rather than a `RelayError`.
        return wireJson.decodeFromString(RelayState.serializer(), response.body.decodeToString())
    }

    override suspend fun deleteProject(project: String) {
        call("DELETE", path(project))
    }

    override suspend fun putInvite(project: String, invite: String, meta: String, expiresAt: Instant) {
        call("PUT", path(project, "invites", invite), json = buildJsonObject {
            put("meta", meta); put("expiresAt", isoText(expiresAt))
        })
    }

    override suspend fun deleteInvite(project: String, invite: String) {
        call("DELETE", path(project, "invites", invite))
    }

    override suspend fun invite(project: String, invite: String): String =
        answer(call("GET", path(project, "invites", invite)))?.string("meta") ?: invalidResponse()

    override suspend fun join(project: String, invite: String, device: String, request: String) {
        call("POST", path(project, "join"), json = buildJsonObject {
            put("invite", invite); put("device", device); put("request", request)
        })
    }

    override suspend fun approve(
        project: String,
        device: String,
        account: String,
        deviceKey: String,
        cert: String,
        envelope: CoeditEnvelope,
    ) {
        call("POST", path(project, "approve"), json = buildJsonObject {
            put("device", device); put("account", account)
            put("deviceKey", deviceKey); put("cert", cert)
            // The envelope is nested as a JSON element, not as a string, through the companion
            // `json` encoder.
            put("envelope", json(envelope))
        })
    }

    override suspend fun decline(project: String, device: String) {
        call("POST", path(project, "decline"), json = buildJsonObject { put("device", device) })
    }

    override suspend fun remove(project: String, account: String) {
        call("POST", path(project, "remove"), json = buildJsonObject { put("account", account) })
    }

    override suspend fun leave(project: String) {
        // An empty object is still sent as a body, so the request carries `application/json` and
        // the payload `{}`.
        call("POST", path(project, "leave"), json = JsonObject(emptyMap()))
    }

    override suspend fun rotate(project: String, epoch: Int, envelopes: Map<String, CoeditEnvelope>) {
        val batch = buildJsonArray {
            // Sorting by device id makes the batch order independent of the map's iteration order:
            // `{"b", "a"}` is sent as `a`, then `b`.
            for ((device, envelope) in envelopes.entries.sortedBy { it.key }) {
                add(buildJsonObject { put("device", device); put("envelope", json(envelope)) })
            }
        }
        call("POST", path(project, "rotate"), json = buildJsonObject {
            put("epoch", epoch); put("envelopes", batch)
        })
    }

    override suspend fun putCheckpoint(project: String, seq: Int, epoch: Int, data: ByteArray) {
        // The snapshot bytes go as an octet-stream body, so `seq` and `epoch` travel in the query
        // string instead.
        call("PUT", path(project, "checkpoint"), query = mapOf("seq" to "$seq", "epoch" to "$epoch"), body = data)
    }

    override suspend fun checkpoint(project: String): CoeditRelay.Checkpoint? {
        val response = try {
            call("GET", path(project, "checkpoint"))
        } catch (e: RelayError) {
            // Only the `no_checkpoint` code means "none stored"; every other relay error
            // propagates.
            if (e.code == "no_checkpoint") return null
            throw e
        }
        val seq = response.header("X-Coedit-Seq")?.toIntOrNull()
        val epoch = response.header("X-Coedit-Epoch")?.toIntOrNull()
        // Both headers must be present and parse as Int. For example, `X-Coedit-Seq: 7` with no
        // epoch header fails here. Past this line both values are smart-cast to non-null.
        if (seq == null || epoch == null) invalidResponse()
        return CoeditRelay.Checkpoint(seq, epoch, response.body)
    }

    override suspend fun postFrame(project: String, device: String, epoch: Int, data: ByteArray): Int {
        val response = answer(
            call("POST", path(project, "frames"), query = mapOf("epoch" to "$epoch", "device" to device), body = data),
        )
        // The relay assigns the sequence number, and it is read from the reply's `seq` field.
        return response?.int("seq") ?: invalidResponse()
    }

    override suspend fun frame(project: String, seq: Int): ByteArray =
        call("GET", path(project, "frames", "$seq")).body

    override suspend fun putBlob(project: String, name: String, data: ByteArray) {
        call("PUT", path(project, "blobs", name), body = data)
    }

    override suspend fun blob(project: String, name: String): ByteArray =
        call("GET", path(project, "blobs", name)).body

    override suspend fun blobs(project: String): List<String> {
        val names = answer(call("GET", path(project, "blobs")))?.get("blobs") as? JsonArray
        // A missing `blobs` array yields an empty list, and entries that are not objects or that
        // lack `name` are skipped.
        return names?.mapNotNull { (it as? JsonObject)?.string("name") } ?: emptyList()
    }

    override suspend fun deleteBlob(project: String, name: String) {
        call("DELETE", path(project, "blobs", name))
    }

    override suspend fun socket(
        project: String,
        device: String,
        after: Int,
        events: (RelaySocketEvent) -> Unit,
    ): RelaySocket {
        val request = Request.Builder()
            .url(url(path(project, "socket"), mapOf("device" to device, "after" to "$after")))
            .header("Authorization", "Bearer ${tickets.ticket(false)}")
            .build()
        return OkHttpRelaySocket(sockets, request, events)
    }

    // ---- transport ---------------------------------------------------------

    /** Join segments, each percent-encoded; query values are URL-encoded when the query is built. */
    private fun path(project: String, vararg rest: String): String =
        (listOf("/v1/projects") + (listOf(project) + rest).map { segment(it) }).joinToString("/")

    private fun segment(value: String): String {
        // `URLEncoder` form-encodes, turning a space into `+`, while a literal `+` has already
        // become `%2B`. So this only rewrites spaces: `a b` becomes `a%20b`.
        val encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        // `URLEncoder` leaves dots untouched, so `.` and `..` would read as relative path steps.
        // They become `%2E` and `%2E%2E` instead.
        return if (encoded == "." || encoded == "..") encoded.replace(".", "%2E") else encoded
    }

    private fun url(path: String, query: Map<String, String> = emptyMap()): String {
        // Only values are encoded; keys are written as given. `{seq=3, epoch=1}` gives
        // `?epoch=1&seq=3`.
        val queryString = query.entries.sortedBy { it.key }.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        // `path` always starts with `/`, so a trailing slash on `base` is trimmed to avoid `//`.
        return base.trimEnd('/') + path + if (queryString.isEmpty()) "" else "?$queryString"
    }

    private suspend fun call(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        json: JsonObject? = null,
        body: ByteArray? = null,
    ): HttpResponse {
        // The first pass asks for the cached ticket (`false`) and a pass after a 401 asks for a
        // fresh one (`true`), so there are at most two sends.
        var refreshed = false
        while (true) {
            val requestHeaders = buildMap {
                put("Authorization", "Bearer ${tickets.ticket(refreshed)}")
                // JSON wins over raw bytes for both the header and the payload. No method here
                // passes both.
                if (json != null) put("Content-Type", "application/json")
                else if (body != null) put("Content-Type", "application/octet-stream")
            }
            val payload = json?.toString()?.toByteArray(Charsets.UTF_8) ?: body
            val response = http.send(method, url(path, query), requestHeaders, payload)
            if (response.status in 200..299) return response
            // The error code is derived from the reply body, parsed by `answer`, together with the
            // status.
            val error = RelayError(response.status, errorCode(answer(response), response.status))
            // Any non-401 status, or a second 401 after refreshing, is thrown to the caller.
            if (error.status != 401 || refreshed) throw error
            refreshed = true
        }
    }

    private fun answer(r: HttpResponse): JsonObject? = jsonObjectOf(r.body)

    /**
     * Status 200 marks a reply that arrived successfully but lacked the expected content.
     */
    private fun invalidResponse(): Nothing = throw RelayError(200, "invalid_response")

    companion object {
        // Encodes an envelope as a wire JSON element
        internal fun json(envelope: CoeditEnvelope): JsonElement =
            wireJson.encodeToJsonElement(CoeditEnvelope.serializer(), envelope)
    }
}
