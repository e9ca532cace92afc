package com.bradania.latex.core.coedit

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/** A P-256 keypair: the private scalar and the public point. */
class P256Key(
    val raw: ByteArray,
    /** SEC1 uncompressed point. */
    val publicKey: ByteArray,
) {
    companion object {
        fun generate(): P256Key {
            val gen = KeyPairGenerator.getInstance("EC")
            gen.initialize(ECGenParameterSpec("secp256r1"))
            val pair = gen.generateKeyPair()
            val point = (pair.public as ECPublicKey).w
            val raw = (pair.private as ECPrivateKey).s
            val sec1 = byteArrayOf(4) + point.affineX.fixed() + point.affineY.fixed()
            return P256Key(raw.fixed(), sec1)
        }
    }
}

/** Unsigned big-endian, exactly 32 bytes: the sign byte is dropped, short values are left-padded. */
private fun BigInteger.fixed(): ByteArray {
    val bytes = toByteArray().takeLast(32).toByteArray()
    return ByteArray(32 - bytes.size) + bytes
}
