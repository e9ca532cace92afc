package com.bradania.latex.core.coedit

import com.bradania.latex.core.AESGCM
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The co-edit primitives, all on P-256 and SHA-256: HKDF, AES-256-GCM ([AESGCM]),
 * ECDSA with raw `r ‖ s` signatures, and sealing to a device key (ephemeral ECDH).
 */
object CoeditCrypto {
    private const val POINT = 65

    /** HKDF-SHA256 (RFC 5869) with an empty salt: 32 bytes for [label] (UTF-8, the `info`). */
    fun derive(secret: ByteArray, label: String): ByteArray {
        val prk = hmac(ByteArray(32), secret)
        return hmac(prk, label.toByteArray(Charsets.UTF_8) + 1)
    }

    /** AES-256-GCM; the box is `nonce ‖ ciphertext ‖ tag` and [aad] is authenticated as UTF-8. */
    fun seal(plain: ByteArray, key: ByteArray, aad: String): ByteArray =
        AESGCM.seal(plain, key, aad.toByteArray(Charsets.UTF_8))

    fun open(box: ByteArray, key: ByteArray, aad: String): ByteArray =
        try {
            AESGCM.open(box, key, aad.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw CoeditCryptoError()
        }

    /**
     * The wire encoding of labels and ids, used as AAD, as signed context and in the ticket's
     * e-mail hash: each part as a netstring, `<UTF-8 byte count>:<part>,`, concatenated.
     * `context("email", "u1", "a@b.c")` is `5:email,2:u1,5:a@b.c,`.
     */
    fun context(vararg parts: String): String =
        parts.joinToString("") { "${it.toByteArray(Charsets.UTF_8).size}:$it," }

    /** The bytes a signature covers: the 4-byte big-endian length of [context] (UTF-8), it, then [msg]. */
    fun signed(context: String, msg: ByteArray): ByteArray {
        val c = context.toByteArray(Charsets.UTF_8)
        return int32(c.size) + c + msg
    }

    /** ECDSA P-256/SHA-256 under the 32-byte private scalar [key]; 64 bytes `r ‖ s`. */
    fun sign(msg: ByteArray, key: ByteArray): ByteArray {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey(key))
        signer.update(msg)
        return raw(signer.sign())
    }

    /** Whether [sig] (`r ‖ s`) signs [msg] under the uncompressed point [publicKey]; false on any failure. */
    fun verify(sig: ByteArray, msg: ByteArray, publicKey: ByteArray): Boolean =
        runCatching {
            if (sig.size != 64) return false
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey(publicKey))
            verifier.update(msg)
            verifier.verify(der(sig))
        }.getOrDefault(false)

    /**
     * Seals [plain] to [recipient] (uncompressed P-256 point): `ephemeral point ‖ AES-GCM box`,
     * keyed by HKDF over the ECDH secret and both points, labelled and authenticated with [context].
     */
    fun sealTo(plain: ByteArray, recipient: ByteArray, context: String): ByteArray {
        val ephemeral = P256Key.generate()
        val key = derive(agree(ephemeral.raw, recipient) + ephemeral.publicKey + recipient, context)
        return ephemeral.publicKey + seal(plain, key, context)
    }

    fun openSealed(box: ByteArray, key: P256Key, context: String): ByteArray {
        if (box.size < POINT) throw CoeditCryptoError()
        val ephemeral = box.copyOfRange(0, POINT)
        val secret = try {
            agree(key.raw, ephemeral)
        } catch (e: Exception) {
            throw CoeditCryptoError()
        }
        return open(box.copyOfRange(POINT, box.size), derive(secret + ephemeral + key.publicKey, context), context)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private fun agree(raw: ByteArray, point: ByteArray): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey(raw))
            doPhase(publicKey(point), true)
            generateSecret()
        }

    private val curve: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    private fun privateKey(raw: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, raw), curve))

    private fun publicKey(point: ByteArray): PublicKey {
        require(point.size == POINT && point[0] == 4.toByte())
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, POINT))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), curve))
    }

    private fun int32(n: Int) = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    /** DER `SEQUENCE { INTEGER r, INTEGER s }` to 64 bytes `r ‖ s`. */
    private fun raw(der: ByteArray): ByteArray {
        var i = if (der[1].toInt() and 0x80 != 0) 3 else 2
        val out = ByteArray(64)
        for (half in 0..1) {
            val length = der[i + 1].toInt()
            val value = der.copyOfRange(i + 2, i + 2 + length).dropWhile { it == 0.toByte() }
            value.toByteArray().copyInto(out, half * 32 + 32 - value.size)
            i += 2 + length
        }
        return out
    }

    /** 64 bytes `r ‖ s` to DER. */
    private fun der(raw: ByteArray): ByteArray {
        val body = ByteArrayOutputStream()
        for (half in 0..1) {
            val value = BigInteger(1, raw.copyOfRange(half * 32, half * 32 + 32)).toByteArray()
            body.write(2)
            body.write(value.size)
            body.write(value)
        }
        return byteArrayOf(0x30, body.size().toByte()) + body.toByteArray()
    }
}
