package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Serializable

/**
 * One device's copy of the project keyring: sealed to the device's key and signed by the owner key,
 * bound to (project, device, epoch). The keyring carries the owner key, so a keyring sealed under
 * a different owner key fails the check on opening.
 */
@Serializable
data class CoeditEnvelope(
    val epoch: Int,
    val sealed: String,
    val sig: String,
) {
    /** Opened with our P-256 key: every failure is the same [CoeditCryptoError]. `ownerKey` is the key that signed the envelope. */
    fun open(
        project: String,
        device: String,
        privateKey: P256Key,
        ownerKey: ByteArray,
    ): CoeditKeyring {
        // The signature and the seal both cover this context, so an envelope cannot be reused for
        // another project, device or epoch.
        val context = context(project, device, epoch)
        val msg = Base64URL.decode(sealed)
        val sig = Base64URL.decode(sig)
        // The owner signature is checked before anything is unsealed, so unsigned or altered bytes
        // never reach decryption.
        if (msg == null || sig == null || !CoeditCrypto.verify(sig, CoeditCrypto.signed(context, msg), ownerKey)) {
            throw CoeditCryptoError()
        }
        // Unsealing uses the same context that was signed, binding the sealed contents to this
        // project, device and epoch.
        val keyring = CoeditKeyring.decode(CoeditCrypto.openSealed(msg, privateKey, context))
        // The sealed keyring must carry this epoch and owner key.
        if (keyring.epoch != epoch || !keyring.ownerKey.contentEquals(ownerKey)) {
            throw CoeditCryptoError()
        }
        return keyring
    }

    companion object {
        internal fun context(project: String, device: String, epoch: Int): String =
            CoeditCrypto.context("envelope", project, device, epoch.toString())

        /** Sealed to the device's P-256 key and signed by the owner. */
        fun make(
            keyring: CoeditKeyring,
            project: String,
            device: String,
            deviceKey: ByteArray,
            owner: ByteArray,
        ): CoeditEnvelope {
            val context = context(project, device, keyring.epoch)
            val msg = CoeditCrypto.sealTo(keyring.encoded(), deviceKey, context)
            // Signs the sealed bytes together with the context, matching the check in open.
            val sig = CoeditCrypto.sign(CoeditCrypto.signed(context, msg), owner)
            return CoeditEnvelope(keyring.epoch, Base64URL.encode(msg), Base64URL.encode(sig))
        }
    }
}
