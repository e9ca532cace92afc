package com.bradania.latex.core

/// Symmetric envelope: AES-GCM with a 256-bit key and a 12-byte nonce.
/// Sealed data carries the nonce and the tag, so anything shorter than
/// 28 bytes cannot be opened.
object ComputerEnvelope {
    /// PBKDF2(pairing code, salt, rounds=120000, sha256, 32 bytes).
    const val PAIRING_ROUNDS = 120_000

    fun newKey(): ByteArray = SecureBytes.random(AESGCM.KEY_BYTES)

    /**
     * The default draws a fresh nonce per call; a supplied nonce must never repeat under one key.
     */
    fun seal(key: ByteArray, plaintext: ByteArray, nonce: ByteArray = SecureBytes.random(AESGCM.NONCE_BYTES)): ByteArray {
        require(key.size == AESGCM.KEY_BYTES && nonce.size == AESGCM.NONCE_BYTES)
        return AESGCM.seal(plaintext, key, nonce = nonce)
    }

    fun open(key: ByteArray, sealed: ByteArray): ByteArray? {
        if (key.size != AESGCM.KEY_BYTES || sealed.size < AESGCM.MIN_BOX_BYTES) return null
        // Any failure, such as a wrong key or altered data, yields null rather than throwing.
        return runCatching { AESGCM.open(sealed, key) }.getOrNull()
    }

    fun keyFromPairingCode(code: String, salt: ByteArray): ByteArray {
        // 256 bits gives the 32-byte key that seal and open require.
        val spec = javax.crypto.spec.PBEKeySpec(code.toCharArray(), salt, PAIRING_ROUNDS, 256)
        return javax.crypto.SecretKeyFactory
            .getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec)
            .encoded
    }

    fun b64(bytes: ByteArray): String =
        java.util.Base64.getEncoder().encodeToString(bytes)

    fun unb64(text: String?): ByteArray? =
        text?.let { runCatching { java.util.Base64.getDecoder().decode(it) }.getOrNull() }
}
