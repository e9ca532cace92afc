package com.bradania.latex.core

import java.security.SecureRandom
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * The phone's pairing window and the store of paired computers, kept in [SecretStore].
 *
 * A computer's sealed reply is opened with the window's offer key, or, once the digits
 * are shown, with the key derived from the pairing code.
 */
class PairedDevices(
    private val secrets: SecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    /** A live pairing window: the code on screen and the keys it leads to. */
    class Window(
        val code: String,
        val salt: ByteArray,
        val expiresAt: Long,
        val offerKey: ByteArray,
        val digitsShown: Boolean = false,
    )

    private var window: Window? = null
    private var codeKey: ByteArray? = null
    private var wrongCodes = 0
    private var cache: List<Device>? = null

    /** Open a window, discarding any previous one. */
    fun openWindow(now: Long = System.currentTimeMillis()): Window = synchronized(this) {
        // A new window restarts the wrong-code count and drops the old code key, so a key derived
        // from an earlier code never opens replies for this window.
        wrongCodes = 0
        codeKey = null
        // Zero-padded, so the code is always six digits, from 000000 to 999999.
        val code = "%06d".format(Locale.ROOT, random.nextInt(1_000_000))
        val salt = ByteArray(16).also(random::nextBytes)
        val offerKey = ComputerEnvelope.newKey()
        Window(code, salt, now + WINDOW_MS, offerKey).also { window = it }
    }

    /**
     * Mark the digits of the active window as shown and derive the key from the code,
     * so replies sealed with that key are accepted too.
     */
    fun showDigits(now: Long = System.currentTimeMillis()): Window? = synchronized(this) {
        val current = activeWindow(now) ?: return null
        if (current.digitsShown) return current
        codeKey = ComputerEnvelope.keyFromPairingCode(current.code, current.salt)
        Window(current.code, current.salt, current.expiresAt, current.offerKey, true).also { window = it }
    }

    /** Close the window explicitly. */
    fun closeWindow() = synchronized(this) { window = null; codeKey = null }

    /** The window while it has not expired. */
    fun activeWindow(now: Long = System.currentTimeMillis()): Window? = synchronized(this) {
        // A window is already expired at exactly expiresAt, so it lasts WINDOW_MS (two minutes)
        // from opening.
        window?.takeIf { it.expiresAt > now }
    }

    /**
     * Open the computer's sealed reply with the per-window offer key, or, after the
     * digits were shown, with the key derived from the code. Returns the new [Device]
     * on success.
     */
    fun complete(sealed: ByteArray, now: Long = System.currentTimeMillis()): Device? =
        synchronized(this) {
            val pending = activeWindow(now) ?: return null
            // The code key is tried only after the digits are shown, even if a key is still held.
            val digitsKey = if (pending.digitsShown) codeKey else null
            val opened = ComputerEnvelope.open(pending.offerKey, sealed)
                ?: digitsKey?.let { ComputerEnvelope.open(it, sealed) }
                ?: return if (digitsKey != null) wrong() else null
            // From here on the reply was opened but is malformed, and that counts as a wrong code.
            val message = jsonObjectOf(opened) ?: return wrong()
            val id = message.string("id")
            if (id.isNullOrBlank() || id.length > 100) return wrong()
            val key = ComputerEnvelope.unb64(message.string("key"))
            if (key == null || key.size != AESGCM.KEY_BYTES) return wrong()
            val name = message.string("name")?.trim()?.take(NAME_LENGTH).orEmpty()
                .ifBlank { id.take(NAME_LENGTH) }
            val device = Device.of(id, name, key)
            // A device with the same id is replaced. If the store does not keep the list, the
            // window stays open for another try.
            if (!save((load().filterNot { it.id == id }) + device)) return null
            closeWindow()
            device
        }

    /**
     * Callers already hold the lock on this object.
     */
    private fun wrong(): Device? {
        // closeWindow leaves the count alone, so closedByWrongCodes stays true until the next
        // openWindow.
        wrongCodes++
        if (wrongCodes >= MAX_WRONG_CODES) closeWindow()
        return null
    }

    /** True once too many wrong codes closed the window. */
    fun closedByWrongCodes(): Boolean = synchronized(this) { window == null && wrongCodes >= MAX_WRONG_CODES }

    fun device(id: String): Device? = synchronized(this) { load().firstOrNull { it.id == id } }
    fun all(): List<Device> = synchronized(this) { load() }
    fun forget(id: String) = synchronized(this) { save(load().filterNot { it.id == id }) }

    private fun load(): List<Device> {
        cache?.let { return it }
        val raw = secrets.get(SECRET)?.let {
            // A stored list that fails to decode reads as empty. Entries whose key is not 32 bytes
            // are dropped.
            runCatching { tolerantJson.decodeFromString<List<Device>>(it) }
                .getOrNull()?.filter { device -> device.secret != null }
        } ?: emptyList()
        return raw.also { cache = it }
    }

    private fun save(devices: List<Device>): Boolean {
        if (devices.isEmpty()) {
            secrets.remove(SECRET)
        } else {
            secrets.put(SECRET, tolerantJson.encodeToString(devices))
        }
        // The cache is cleared so the check below reads from the store, not from memory.
        cache = null
        // Read the list back to make sure the store kept it.
        if (devices.isNotEmpty() && load().map { it.id } != devices.map { it.id }) {
            return false
        }
        cache = devices
        return true
    }

    @Serializable
    class Device(val id: String, val name: String, private val key: String) {
        /**
         * This is null unless the stored text decodes to exactly 32 bytes.
         */
        val secret: ByteArray?
            get() = ComputerEnvelope.unb64(key)?.takeIf { it.size == AESGCM.KEY_BYTES }

        companion object {
            fun of(id: String, name: String, key: ByteArray): Device =
                Device(id, name, ComputerEnvelope.b64(key))
        }
    }

    companion object {
        const val SECRET = "computer.devices"
        const val WINDOW_MS = 120_000L
        const val MAX_WRONG_CODES = 5
        const val NAME_LENGTH = 80
    }
}
