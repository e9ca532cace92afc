/*
 * Holds numbered 32-byte generation keys plus an owner key, and derives purpose-specific keys from
 * them via CoeditCrypto.derive. rotated returns a new keyring with one more generation, and first
 * starts at generation 1. encoded and decode convert to and from a versioned JSON byte form;
 * decode throws CoeditCryptoError on any malformed field. Equality compares byte contents, not
 * array identity.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.SecureBytes
import com.bradania.latex.core.int
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CoeditKeyring {
    /** 1-based generation index → 32 raw bytes. */
    val keys: Map<Int, ByteArray>
    val ownerKey: ByteArray

    constructor(keys: Map<Int, ByteArray>, ownerKey: ByteArray) {
        this.keys = keys
        this.ownerKey = ownerKey
    }

    /**
     * Highest generation present, or 0 for an empty map; for keys {1, 2} this is 2.
     */
    val epoch: Int
        get() = keys.keys.maxOrNull() ?: 0

    /**
     * Adds a fresh random key at epoch + 1, so {1, 2} gains 3, keeping existing keys and ownerKey.
     */
    fun rotated(): CoeditKeyring =
        CoeditKeyring(keys + (epoch + 1 to SecureBytes.random(32)), ownerKey)

    /**
     * Returns null when that generation is absent; otherwise derives from the raw key using the
     * purpose's wire value.
     */
    fun key(purpose: CoeditPurpose, epoch: Int): ByteArray? =
        keys[epoch]?.let {
            CoeditCrypto.derive(
                it,
                purpose.wire
            )
        }

    fun encoded(): ByteArray = buildJsonObject {
        put("keys", buildJsonObject {
            // Sorting by string text fixes the output order, so keys 1, 2, 10 are written as 1,
            // 10, 2.
            for ((e, k) in keys.entries.sortedBy { it.key.toString() }) put(e.toString(), Base64URL.encode(k))
        })
        put("ownerKey", Base64URL.encode(ownerKey))
        put("v", 1)
    }.toString().encodeToByteArray()

    /**
     * Once the index sets match, getValue cannot throw.
     */
    override fun equals(other: Any?) = other is CoeditKeyring &&
            other.ownerKey.contentEquals(ownerKey) &&
            other.keys.keys == keys.keys &&
            keys.all { (e, k) -> other.keys.getValue(e).contentEquals(k) }

    /**
     * Uses only indices and ownerKey contents, so keyrings that are equal also hash alike.
     */
    override fun hashCode(): Int = keys.keys.hashCode() * 31 + ownerKey.contentHashCode()

    companion object {
        fun first(ownerKey: ByteArray) = CoeditKeyring(mapOf(1 to SecureBytes.random(32)), ownerKey)

        fun decode(data: ByteArray): CoeditKeyring {
            val o = jsonObjectOf(data)
            val keysJson = o?.get("keys") as? JsonObject
            val owner = o?.string("ownerKey")?.let(Base64URL::decode)
            if (o?.int("v") != 1 || keysJson == null || owner == null) throw CoeditCryptoError()
            // Keys must parse as positive integers, and values must be Base64URL strings decoding
            // to exactly 32 bytes.
            val ks = keysJson
                .mapKeys { (k, _) -> k.toIntOrNull()?.takeIf { it > 0 } ?: throw CoeditCryptoError() }
                .mapValues { (_, v) ->
                    (v as? JsonPrimitive)?.takeIf { it.isString }
                        ?.content?.let(Base64URL::decode)
                        ?.takeIf { it.count() == 32 } ?: throw CoeditCryptoError()
                }
            if (ks.isEmpty()) throw CoeditCryptoError()
            return CoeditKeyring(ks, owner)
        }
    }
}
