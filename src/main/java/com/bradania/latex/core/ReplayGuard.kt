package com.bradania.latex.core

/** Remembers recently seen sealed messages per device, by their leading 12 bytes, so a replayed message
 * is rejected. Keeps at most [perDevice] per device, dropping the oldest. State is in memory only. */
class ReplayGuard(private val perDevice: Int = PER_DEVICE) {
    private val seen = HashMap<String, LinkedHashSet<String>>()

    /** True only the first time this sealed message is seen from the device; false if it is too short. */
    fun firstTime(device: String, sealed: ByteArray): Boolean = synchronized(this) {
        // Messages shorter than 12 bytes are never accepted.
        if (sealed.size < AESGCM.NONCE_BYTES) return false
        val key = sealed.copyOf(AESGCM.NONCE_BYTES).hex()
        val set = seen.getOrPut(device) { LinkedHashSet() }
        // A repeat is rejected and does not move its key, so eviction goes by first sight.
        if (!set.add(key)) return false

        // Once a key is evicted, the same message is accepted again.
        if (set.size > perDevice) set.remove(set.first())
        true
    }

    companion object {
        const val PER_DEVICE = 4096
    }
}
