package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Serializable

/**
 * Per-project co-edit secrets kept on this device.
 */
@Serializable
data class CoeditSecrets(
    /** Our P-256 private key, base64url. */
    val deviceKey: String,
    /** The matching public key, base64url. */
    val devicePublicKey: String,
    /** The encoded keyring, base64url, if one is held. */
    val keyring: String? = null,
    /** The owner's 32-byte signing key, base64url, if held. */
    val ownerSigningKey: String? = null,
    val invites: Map<String, String> = emptyMap(),
) {
    /**
     * Holds only the device key pair, so keyring, owner key and invites keep their defaults.
     */
    constructor(deviceKey: P256Key) : this(
        Base64URL.encode(deviceKey.raw),
        Base64URL.encode(deviceKey.publicKey),
    )

    fun agreementKey(): P256Key {
        val raw = Base64URL.decode(deviceKey)
        val pub = Base64URL.decode(devicePublicKey)
        // Only the private half's length is checked, and any failed decode throws instead of
        // returning null.
        if (raw == null || raw.size != 32 || pub == null) throw CoeditCryptoError()
        return P256Key(raw, pub)
    }

    fun signingKey(): ByteArray? {
        val encoded = ownerSigningKey ?: return null
        val seed = Base64URL.decode(encoded)
        // Null means no key is held, while a held key that fails to decode or isn't 32 bytes
        // throws.
        if (seed == null || seed.size != 32) throw CoeditCryptoError()
        return seed
    }

    fun ring(): CoeditKeyring? {
        // A missing keyring gives null, and one that isn't valid base64url throws.
        val bytes = Base64URL.decode(keyring ?: return null) ?: throw CoeditCryptoError()
        return CoeditKeyring.decode(bytes)
    }

    /**
     * Returns a new copy and leaves this instance unchanged.
     */
    fun withRing(ring: CoeditKeyring) =
        copy(keyring = Base64URL.encode(ring.encoded()))
}
