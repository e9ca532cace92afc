package com.bradania.latex.core

/**
 * Host policy for the Paired Computer subsystem. Decides where and with
 * what identity every request goes; the wire mechanics live in
 * [ComputerClient] and the pairing in [ComputerPairingStore].
 *
 * Resolution = live resolution first (cached briefly), then the
 * last-known base the pairing carries; every candidate must pass the
 * door rule.
 */
class ComputerLink(
    val store: ComputerPairingStore,
    private val client: ComputerClient,
    /** This install's identity. */
    private val me: () -> ComputerClient.Identity,
    /** Live resolution: service name -> base URL; null on miss. */
    private val resolve: suspend (serviceName: String) -> String?,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var cached: Triple<String, String, Long>? = null // name, base, at

    val pairing: ComputerPairing? get() = store.pairing

    /** True when this install is paired AND the computer offers the
     *  service. */
    fun offers(service: String): Boolean = pairing?.offers(service) == true

    /** Pair with a typed code (only its digits are sent). Throws
     *  [ComputerError.Unreachable] when no base can be found. */
    suspend fun pair(serviceName: String, code: String): ComputerPairing {
        val base = base(serviceName, null) ?: throw ComputerError.Unreachable
        return keep(client.pair(serviceName, base, code.filter(Char::isDigit), me()))
    }

    /** Pair from a full offer; a failed resolution just passes no base. */
    suspend fun pair(offer: ComputerOffer): ComputerPairing {
        // This base is not put through the door rule, unlike the one from base().
        val base = runCatching { resolve(offer.serviceName) }.getOrNull()
        return keep(client.pair(offer, base, me()))
    }

    /** Forget the stored pairing and the cached base. */
    fun forget() {
        store.forget()
        cached = null
    }

    /**
     * Refresh the service catalogue.
     * False = the computer can't be reached right now: the stored
     * catalogue is kept.
     */
    suspend fun refresh(): Boolean {
        val p = pairing ?: return false
        val base = base(p.serviceName, p.lastKnownBase) ?: return false
        val services = runCatching { client.capabilities(base).services }.getOrNull()
            ?: return false
        // The pairing is read again, so a forget() during the network call is not undone by
        // writing it back.
        pairing?.let { store.update(it.copy(lastKnownBase = base, services = services)) }
        return true
    }

    /**
     * One request/response round to [service] at protocol [version].
     * An unreachable computer also drops the cached base; a base that
     * differs from the last-known one is remembered on success.
     */
    suspend fun send(service: String, version: Int, request: ByteArray): ByteArray {
        val p = pairing ?: throw ComputerError.NotPaired
        val key = store.key ?: throw ComputerError.NotPaired
        val base = base(p.serviceName, p.lastKnownBase)
            ?: throw ComputerError.Unreachable
        val reply = try {
            client.call(base, p, key, service, version, request)
        } catch (e: ComputerError.Unreachable) {
            // Dropping the cached base makes the next call resolve live instead of reusing this
            // base.
            cached = null
            throw e
        }
        // The store is written only when the base has changed, and nothing is written if the
        // pairing was forgotten in the meantime.
        if (base != p.lastKnownBase) {
            store.pairing?.let { store.update(it.copy(lastKnownBase = base)) }
        }
        return reply
    }

    private fun keep(p: ComputerClient.Paired): ComputerPairing {
        // A failed save is reported as NotPaired, and the cache is left untouched.
        if (!store.save(p.pairing, p.key)) throw ComputerError.NotPaired
        cached = Triple(p.pairing.serviceName, p.pairing.lastKnownBase ?: "", now())
        return p.pairing
    }

    /** The door for this computer: live (cached for RESOLVE_CACHE_MS)
     *  then the hint. Every candidate must pass the door rule. */
    private suspend fun base(name: String, hint: String?): String? {
        // A hit needs the same service name, an age under RESOLVE_CACHE_MS and a non-empty base,
        // so an entry saved at 0 serves until 59_999 ms and is resolved again at 60_000. keep()
        // stores an empty base when the pairing has none, and that entry never counts as a hit.
        cached?.let { (n, b, at) ->
            if (n == name && now() - at < RESOLVE_CACHE_MS && b.isNotEmpty())
                return b
        }
        // A throwing resolver counts as a miss, and so does a live base that fails the door rule.
        // Either way the code falls back to the hint, which is never cached.
        val live = runCatching { resolve(name) }.getOrNull()
            ?.takeIf(ComputerProtocol::isDoor)
        if (live != null) {
            cached = Triple(name, live, now())
            return live
        }
        return hint?.takeIf(ComputerProtocol::isDoor)
    }

    companion object {
        const val RESOLVE_CACHE_MS = 60_000L
    }
}
