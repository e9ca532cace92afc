package com.bradania.latex.core

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/// AES-GCM authenticated encryption: confidentiality plus integrity. GCM appends
/// a 16-byte tag to the ciphertext; nothing else is added.
///
/// A `Box` is `nonce (12 bytes, random) ‖ ciphertext ‖ tag (16 bytes)`. There is
/// no key-commitment, so a key that does not decipher a box is reported by the
/// authentication failure alone.
///
/// **Caveat (AAD).** `AES/GCM/NoPadding` authenticates only the single `aad`
/// slice passed to [seal] and [open]; there is **no** AAD-concatenation framing
/// inside this primitive. Any multi-region AAD framing is left entirely to the
/// caller's `aad` bytes.
object AESGCM {

    /// Required 256-bit key length.
    const val KEY_BYTES = 32

    /// Bytes placed in front of the ciphertext as the per-envelope nonce.
    const val NONCE_BYTES = 12

    /// Authentication tag length appended by GCM.
    const val TAG_BYTES = 16

    /// Minimum length of a valid box (a nonce plus a tag, with no ciphertext).
    const val MIN_BOX_BYTES = NONCE_BYTES + TAG_BYTES

    /// Seals `plaintext` under `key`, authenticating `aad`, and returns
    /// `nonce ‖ ciphertext ‖ tag`. [nonce] defaults to 12 fresh random bytes;
    /// it is injectable so a fixed nonce can be supplied. Never reuse a nonce
    /// with the same key.
    fun seal(
        plaintext: ByteArray,
        key: ByteArray,
        aad: ByteArray = ByteArray(0),
        nonce: ByteArray = SecureBytes.random(NONCE_BYTES),
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // GCMParameterSpec takes the tag length in bits, so 16 bytes becomes 128.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        // doFinal returns the ciphertext with the 16-byte tag appended. A 10-byte plaintext gives
        // 26 bytes here and a 38-byte box.
        val ct = cipher.doFinal(plaintext)
        // The nonce goes first so open can read it back from the first 12 bytes without any length
        // field.
        return nonce + ct
    }

    /// Opens a `nonce ‖ ciphertext ‖ tag` box under `key`, verifying `aad`.
    /// Fails if the key is wrong, the box was tampered with, or the `aad`
    /// does not match the one it was sealed with.
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(box: ByteArray, key: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        // Anything shorter than 28 bytes cannot hold a nonce and a tag. require throws
        // IllegalArgumentException before a cipher is created.
        require(box.size >= MIN_BOX_BYTES) { "not a box" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BYTES * 8, box, 0, NONCE_BYTES),
        )
        // AAD must be fed before doFinal. Skipping an empty aad is the same as passing none, so
        // seal and open agree.
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        // The tag is checked over everything after the nonce. On mismatch this throws
        // AEADBadTagException, a BadPaddingException, and returns no plaintext.
        return cipher.doFinal(box, NONCE_BYTES, box.size - NONCE_BYTES)
    }
}
