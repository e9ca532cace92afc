package com.bradania.latex.core

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * What this host lets a paired device do, as decisions over bytes: the device
 * document, completing a pairing, and sealed calls into [jobs]. It has no transport
 * and no platform code. An outcome is only ever a status code; the reason for a
 * refusal is written to the log and never sent back.
 */
class ComputerHost(
    val devices: PairedDevices,
    private val name: () -> String,
    private val jobs: suspend (service: String, version: Int, request: ByteArray) -> ByteArray?,
    private val paired: (PairedDevices.Device) -> Unit = {},
    private val log: (String) -> Unit = {},
) {
    class Reply(val status: Int, val body: JsonObject = JsonObject(mapOf()))

    private val replays = ReplayGuard()
    private val inFlight = ConcurrentHashMap<String, AtomicInteger>()

    /** The device document: what this device serves, and — only while the pairing
     *  window is open and its digits are shown — the salt of the pairing in progress.
     *  The digits themselves are never here. */
    fun capabilities(): JsonObject = buildJsonObject {
        put("v", 1)
        put("app", "latex")
        putJsonArray("services") {
            for ((service, version) in ComputerProtocol.SERVICES) addJsonObject {
                put("name", service)
                put("version", version)
            }
        }
        // The claim, and a salt. Never a digit.
        devices.activeWindow()?.takeIf { it.digitsShown }?.let { window ->
            putJsonObject("pairing") {
                put("open", true)
                put("salt", ComputerEnvelope.b64(window.salt))
            }
        }
    }

    /** Routes one request. The "/latex/v1" prefix is optional, and a path the host
     *  does not know is a 404. */
    suspend fun handle(method: String, path: String, body: ByteArray): Reply {
        // Only a leading prefix is stripped, so "/latex/v1/pair" and "/pair" both route to
        // pairing. A known path called with the wrong method is a 405, not a 404.
        val route = path.removePrefix("/latex/v1")
        return when (route) {
            "/capabilities" -> if (method == "GET") Reply(200, capabilities()) else Reply(405)
            "/pair" -> if (method == "POST") pair(body) else Reply(405)
            "/call" -> if (method == "POST") call(body) else Reply(405)
            else -> Reply(404)
        }
    }

    private fun pair(body: ByteArray): Reply {
        val sealed = jsonObjectOf(body)?.string("sealed")?.let(ComputerEnvelope::unb64)
            ?: return Reply(400)
        if (sealed.size < AESGCM.MIN_BOX_BYTES) return Reply(400) // shortest envelope accepted
        val device = devices.complete(sealed) ?: return Reply(403)
        // A completed device that carries no secret has nothing to seal the confirmation with, so
        // it is refused like a failed pairing.
        val secret = device.secret ?: return Reply(403)
        // The confirmation, including this device's name, goes back sealed.
        val confirmation = buildJsonObject { put("paired", device.id); put("name", name()) }
        log("paired a device")
        paired(device)
        return Reply(200, buildJsonObject {
            put("sealed", ComputerEnvelope.b64(
                ComputerEnvelope.seal(secret, confirmation.toString().encodeToByteArray()),
            ))
        })
    }

    private suspend fun call(body: ByteArray): Reply {
        val envelope = jsonObjectOf(body) ?: return refused("not_json")
        val device = envelope.string("device")?.let(devices::device) ?: return refused("unknown_device")
        // A known device without a secret is refused with the same reason as an unknown one.
        val secret = device.secret ?: return refused("unknown_device")
        val sealed = envelope.string("sealed")?.let(ComputerEnvelope::unb64)
            ?: return refused("no_payload")
        // An envelope that the device's key does not open is refused like any other.
        val request = ComputerEnvelope.open(secret, sealed) ?: return refused("not_opened")
        // Each sealed envelope is served once per device.
        if (!replays.firstTime(device.id, sealed)) return refused("replay")
        val inner = jsonObjectOf(request) ?: return refused("not_json")
        val service = inner.string("service") ?: return refused("no_service")
        // A request with no version is served as version 1.
        val version = inner.int("version") ?: 1
        // The request must be a JSON object. An array or a string is refused.
        val jobBody = inner["request"] as? JsonObject ?: return refused("no_request")
        // At most PER_DEVICE_CALLS calls at once per device.
        val counter = inFlight.computeIfAbsent(device.id) { AtomicInteger() }
        // Increment first, then check. With three calls running, a fourth makes the count 4,
        // undoes that back to 3 and is refused.
        if (counter.incrementAndGet() > PER_DEVICE_CALLS) {
            counter.decrementAndGet()
            return refused("busy")
        }
        val response = try {
            jobs(service, version, jobBody.toString().encodeToByteArray())
        } catch (e: CancellationException) {
            throw e // cancellation propagates
        } catch (e: Exception) {
            log("job failed: ${e::class.simpleName}") // a name, never its message
            null
        } finally {
            // This runs on success, failure and cancellation alike, so a slot is always given
            // back.
            counter.decrementAndGet()
        }
        // A job that returns null and a job that threw are refused the same way.
        if (response == null) return refused("no_job")
        // The answer is sealed with the calling device's secret.
        return Reply(200, buildJsonObject {
            put("sealed", ComputerEnvelope.b64(ComputerEnvelope.seal(secret, response)))
        })
    }

    /**
     * Every refusal is the same 503, so a caller learns nothing about why it was
     * refused. The log gets the reason.
     */
    private fun refused(reason: String): Reply {
        log("call not served: $reason")
        return Reply(503)
    }

    companion object {
        const val PER_DEVICE_CALLS = 3
    }
}
