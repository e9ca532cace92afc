/*
 * Talks to a paired computer over HTTP with JSON bodies. capabilities reads the advertised
 * services and an optional pairing salt. The two pair overloads send a sealed introduction and
 * check the sealed acknowledgement. call wraps one service request in the envelope. Every request
 * goes through exchange, which refuses URLs whose base fails ComputerProtocol.isDoor and turns
 * IOException into Unreachable. Capabilities and pairing use the quick client, while call uses
 * http. The device key returned in Paired is the key that call needs later, both to seal requests
 * and to open replies.
 */
package com.bradania.latex.core

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The phone's side of the computer contract. The envelope is symmetric: `call` seals
 * a request and opens the reply with the pairing's key; introduction is sealed the
 * same way, under the pairing code's key or the key of a scanned offer.
 */
class ComputerClient(
    private val http: Http = UrlConnectionHttp(5_000, ComputerProtocol.CALL_TIMEOUT_MS),
    private val quick: Http = UrlConnectionHttp(5_000, ComputerProtocol.PAIRING_TIMEOUT_MS),
) {
    class Identity(val deviceId: String, val name: String)
    class Paired(val pairing: ComputerPairing, val key: ByteArray)
    class Capabilities(val services: List<String>, val salt: ByteArray?)

    suspend fun capabilities(base: String): Capabilities {
        val (_, json) = exchange(quick, "GET", "$base/capabilities", body = null)
        /**
         * A missing or malformed "services" array gives an empty list instead of an error. Entries
         * without a name are dropped, and a missing version counts as 1, so {"name":"x"} becomes
         * serviceKey("x", 1).
         */
        val services = runCatching {
            json.getValue("services").jsonArray.map { element -> element.jsonObject }
        }.getOrElse { emptyList() }
            .mapNotNull { entry ->
                val name = entry.string("name") ?: return@mapNotNull null
                ComputerProtocol.serviceKey(name, entry.int("version") ?: 1)
            }
        /**
         * The salt is null when "pairing" is absent, is not an object or has no usable salt; the
         * code-based pair then treats the window as closed.
         */
        val salt = (json["pairing"] as? JsonObject)
            ?.string("salt")
            ?.let(ComputerEnvelope::unb64)
        return Capabilities(services, salt)
    }

    /** Confirm a pairing code against a door. */
    suspend fun pair(serviceName: String, base: String, code: String, me: Identity): Paired {
        val caps = capabilities(base)
        val salt = caps.salt ?: throw ComputerError.WindowClosed
        val deviceKey = ComputerEnvelope.newKey()
        // The code key is derived on Dispatchers.Default rather than on the caller's dispatcher.
        val codeKey = withContext(Dispatchers.Default) {
            ComputerEnvelope.keyFromPairingCode(code, salt)
        }
        val (status, reply) =
            exchange(quick, "POST", "$base/pair", introduction(me, deviceKey, codeKey))
        // On this path, any non-200 answer counts as a wrong code; the offer path below reads the
        // same status as WindowClosed.
        if (status != 200) throw ComputerError.CodeRejected
        val name = acknowledged(reply, deviceKey, me.deviceId)
        return Paired(
            ComputerPairing(serviceName, name, me.deviceId, base, caps.services),
            deviceKey,
        )
    }

    /**
     * Claim a scanned offer. Addresses are tried in order; an unreachable one is
     * skipped in favour of the next.
     */
    suspend fun pair(offer: ComputerOffer, resolved: String?, me: Identity): Paired {
        val deviceKey = ComputerEnvelope.newKey()
        val introduction = introduction(me, deviceKey, offer.key)
        // The resolved address is tried last, and only if it passes isDoor. distinct stops an
        // address that matches an offer base from being tried twice.
        val addresses = (offer.bases + listOfNotNull(resolved?.takeIf(ComputerProtocol::isDoor))).distinct()
        var answered = false
        for (base in addresses) {
            val reply = try {
                exchange(quick, "POST", "$base/pair", introduction)
            } catch (_: ComputerError.Unreachable) {
                continue
            }
            answered = true
            val (status, body) = reply
            // A non-200 answer means the pairing window has closed.
            if (status != 200) throw ComputerError.WindowClosed
            val name = acknowledged(body, deviceKey, me.deviceId)
            // If the services can't be read after a successful pairing, defaultServices is used
            // and the pairing still succeeds.
            val services = runCatching { capabilities(base).services }.getOrDefault(defaultServices)
            return Paired(
                ComputerPairing(offer.serviceName, name, me.deviceId, base, services),
                deviceKey,
            )
        }
        // Reached when every address was unreachable, or when there were no addresses at all.
        throw if (answered) ComputerError.WindowClosed else ComputerError.Unreachable
    }

    suspend fun call(
        base: String,
        pairing: ComputerPairing,
        key: ByteArray,
        service: String,
        version: Int,
        request: ByteArray,
    ): ByteArray {
        val inner = buildJsonObject {
            put("service", service)
            put("version", version)
            // The request bytes must be UTF-8 JSON, because parseToJsonElement throws on anything
            // else.
            put("request", Json.parseToJsonElement(request.decodeToString()))
        }
        val sealed = ComputerEnvelope.seal(key, inner.toString().encodeToByteArray())
        val body = buildJsonObject {
            put("device", pairing.deviceId)
            put("sealed", ComputerEnvelope.b64(sealed))
        }
        val (status, reply) = exchange(http, "POST", "$base/call", body)
        if (status != 200) throw ComputerError.Refused
        // A missing "sealed" field, undecodable base64 or a failed open all end in Refused below.
        ComputerEnvelope.unb64(reply.string("sealed"))
            ?.let { sealedBack -> ComputerEnvelope.open(key, sealedBack) }
            ?.let { return it }
        throw ComputerError.Refused
    }

    // The identity, the device's name and its key travel together, sealed under `under`.
    private fun introduction(me: Identity, deviceKey: ByteArray, under: ByteArray): JsonObject {
        val body = buildJsonObject {
            put("id", me.deviceId)
            put("name", me.name)
            put("key", ComputerEnvelope.b64(deviceKey))
        }
        return buildJsonObject {
            put("sealed", ComputerEnvelope.b64(ComputerEnvelope.seal(under, body.toString().encodeToByteArray())))
        }
    }

    /**
     * The reply must open under the new device key and echo the device id in "paired", which shows
     * that the computer read the introduction. A blank name falls back to "PC".
     */
    private fun acknowledged(reply: JsonObject, deviceKey: ByteArray, deviceId: String): String {
        val sealed = ComputerEnvelope.unb64(reply.string("sealed"))
            ?: throw ComputerError.CodeRejected
        val opened = ComputerEnvelope.open(deviceKey, sealed)?.let(::jsonObjectOf)
            ?: throw ComputerError.CodeRejected
        if (opened.string("paired") != deviceId) throw ComputerError.CodeRejected
        return opened.string("name").orEmpty().trim().ifEmpty { "PC" }
    }

    private suspend fun exchange(
        http: Http, method: String, url: String, body: JsonObject?,
    ): Pair<Int, JsonObject> {
        if (!ComputerProtocol.isDoor(url.substringBeforeLast('/'))) throw ComputerError.Unreachable
        val response = try {
            http.send(
                method, url,
                mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                body?.toString()?.encodeToByteArray(),
            )
        } catch (_: IOException) {
            throw ComputerError.Unreachable
        }
        // A body that isn't a JSON object becomes an empty object. Callers then see missing fields
        // rather than a parse error, and the status is kept either way.
        return response.status to (jsonObjectOf(response.body) ?: JsonObject(emptyMap()))
    }

    companion object {
        /** Service keys assumed when a computer's capabilities can't be read. */
        val defaultServices: List<String> =
            ComputerProtocol.SERVICES.map { (n, v) -> ComputerProtocol.serviceKey(n, v) }
    }
}
