package com.bradania.latex.core

import java.util.UUID

/**
 * Where the phone keeps the one computer it's paired with. Exactly one computer, or none. The
 * record lives in [SettingsStore]; the shared key lives in the [SecretStore]. The device id is
 * minted here, once: it is something this phone says about itself.
 */
class ComputerPairingStore(
    private val store: SettingsStore,
    private val secrets: SecretStore,
) {
    /** The paired computer, once the key beside it has survived -- an orphaned record is not one. */
    val pairing: ComputerPairing?
        get() = record?.takeIf { key != null }

    /**
     * A record that fails to decode reads as no record at all, so a corrupt entry never throws out
     * of the getter.
     */
    private val record: ComputerPairing?
        get() = store.string(RECORD_KEY)?.let { runCatching { tolerantJson.decodeFromString(ComputerPairing.serializer(), it) }.getOrNull() }

    /** The raw 32-byte key, or null if no valid key is stored. */
    val key: ByteArray?
        get() = ComputerEnvelope.unb64(secrets.get(SECRET_NAME))?.takeIf { it.size == AESGCM.KEY_BYTES }

    /** Stable id this phone presents to the computer; minted once and kept. */
    val deviceId: String
        get() = store.string(DEVICE_KEY) ?: UUID.randomUUID().toString().also { store.putString(DEVICE_KEY, it) }

    /**
     * Write the recorded pairing only once its key is also in place -- a crash between the two
     * leaves a missing record, never a key nobody remembers. Returns whether the key read back
     * intact and the record was written.
     */
    fun save(pairing: ComputerPairing, key: ByteArray): Boolean {
        // The key is read back through [key] before anything else, so it has to survive the secret
        // store's round trip and come back as exactly 32 bytes.
        secrets.put(SECRET_NAME, ComputerEnvelope.b64(key))
        val stored = this.key
        // Any key that is not 32 bytes, or that reads back different, returns false and leaves the
        // record unwritten.
        return if (stored != null && stored.contentEquals(key)) {
            update(pairing)
            true
        } else {
            false
        }
    }

    /**
     * Replace the recorded pairing without touching the key. For what may change about a paired
     * computer, never for its secret.
     */
    fun update(pairing: ComputerPairing) {
        store.putString(RECORD_KEY, tolerantJson.encodeToString(ComputerPairing.serializer(), pairing))
    }

    /** Forget the pairing: drop the key and the record together. */
    fun forget() {
        // The key goes first: if the second step never runs, the leftover record has no key, and
        // [pairing] already treats that as no pairing.
        secrets.remove(SECRET_NAME)
        store.putString(RECORD_KEY, null)
    }

    companion object {
        const val RECORD_KEY = "latex.computer.pairing"
        const val DEVICE_KEY = "latex.computer.device"
        const val SECRET_NAME = "computer.key"
    }
}
