package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import com.bradania.latex.core.wireJson
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The client-side check of a co-edit ticket: an ES256 JWS verified against the
 * pinned public-key set (selected by `kid`). Never fetches keys; the time expiry is
 * judged at is [now].
 */
data class CoeditTicket(
    val jws: String,
    val claims: Claims,
) {
    @Serializable
    data class Claims(
        val aud: String,
        val sub: String,
        val plan: String,
        val eml: String,
        val exp: Long,
    )

    /** Why a ticket was refused; [wire] is the problem's wire name. */
    class Problem(val kind: Kind) : Exception(kind.wire) {
        enum class Kind(val wire: String) {
            MALFORMED("malformed"),
            ALGORITHM("algorithm"),
            KEY("key"),
            SIGNATURE("signature"),
            CLAIMS("claims"),
            AUDIENCE("audience"),
            EXPIRED("expired"),
        }
    }

    /** A pinned ES256 public key (raw P-256, uncompressed `0x04 ‖ x ‖ y`, 65 bytes). */
    class Key(val kid: String, val publicKey: ByteArray) {
        /**
         * Arrays compare by identity, so contents are compared explicitly.
         */
        override fun equals(other: Any?): Boolean =
            other is Key && other.kid == kid && other.publicKey.contentEquals(publicKey)

        override fun hashCode(): Int = 31 * kid.hashCode() + publicKey.contentHashCode()

        companion object {
            /** One JWK from the pinned set; null when it is not a P-256 EC key. */
            fun jwk(jwk: JsonObject): Key? {
                val kid = jwk.string("kid")
                val x = jwk.string("x")?.let { Base64URL.decode(it) }
                val y = jwk.string("y")?.let { Base64URL.decode(it) }
                // Each coordinate must decode to exactly 32 bytes. Shorter or padded encodings
                // drop the key.
                val ok = jwk.string("kty") == "EC" && jwk.string("crv") == "P-256" &&
                        kid != null && x != null && x.size == 32 && y != null && y.size == 32
                if (!ok) return null
                // 1 prefix byte + 32 + 32 = 65 bytes.
                return Key(kid, byteArrayOf(0x04) + x + y)
            }

            /** The pinned set — `{"keys":[<jwk>, ...]}`, `[]` when the shape is wrong. */
            fun set(data: ByteArray): List<Key> {
                // A missing or non-array "keys" yields no keys, and verify then refuses every
                // ticket with KEY.
                val keysNode = jsonObjectOf(data)?.get("keys") as? JsonArray ?: return emptyList()
                // Non-object entries and non-P-256 keys are dropped silently, so the set may be
                // shorter than the JSON array.
                return keysNode.mapNotNull { (it as? JsonObject)?.let(::jwk) }
            }
        }
    }

    // ------------------------------------------------------------------ companion

    companion object {
        /** The single audience co-edit tickets carry. */
        const val AUDIENCE = "bradania-coedit"

        /**
         * Parse and verify a ticket: signature first (under the `kid`-matched pinned
         * key), then the claims, `aud`, then `exp` (expiry judged at [now]).
         */
        fun verify(jws: String, keys: List<Key>, now: Instant = Instant.now()): CoeditTicket {
            val parts = jws.split('.')
            if (parts.size != 3) refuse(Problem.Kind.MALFORMED)
            val header = Base64URL.decode(parts[0])?.let(::jsonObjectOf)
            val payload = Base64URL.decode(parts[1])
            val signature = Base64URL.decode(parts[2])
            if (header == null || payload == null || signature == null) refuse(Problem.Kind.MALFORMED)
            if (header.string("alg") != "ES256") refuse(Problem.Kind.ALGORITHM)
            val kid = header.string("kid")
            // A kid not in the pinned set is a hard fail (fail closed).
            val key = keys.firstOrNull { it.kid == kid } ?: refuse(Problem.Kind.KEY)

            // The signature covers the segments exactly as received, not a re-encoding of the
            // decoded header and payload.
            val signingInput = "${parts[0]}.${parts[1]}".toByteArray()
            if (!CoeditCrypto.verify(signature, signingInput, key.publicKey)) {
                refuse(Problem.Kind.SIGNATURE)
            }

            // Claims are decoded only after the signature passes. Undecodable JSON, missing fields
            // or an empty sub all give CLAIMS.
            val claims = claimsOf(payload)?.takeIf { it.sub.isNotEmpty() } ?: refuse(Problem.Kind.CLAIMS)
            if (claims.aud != AUDIENCE) refuse(Problem.Kind.AUDIENCE)
            // Expiry is compared in whole seconds, and exp equal to now already counts as expired.
            if (claims.exp <= now.epochSecond) refuse(Problem.Kind.EXPIRED)
            return CoeditTicket(jws, claims)
        }

        /**
         * The digest of an email the ticket's `eml` is compared with — `base64url`
         * SHA-256 over [CoeditCrypto.context] of the trimmed, lower-cased address.
         */
        fun emailHash(account: String, email: String): String {
            val normalized = email.trim().lowercase()
            val context = CoeditCrypto.context("email", account, normalized)
            val digest = MessageDigest.getInstance("SHA-256").digest(context.toByteArray())
            return Base64URL.encode(digest)
        }

        /**
         * Whether [jws] is a ticket that vouches for [account] + [email]. Expiry is not
         * judged here (the ticket is verified at [Instant.MIN]).
         */
        fun vouches(jws: String, account: String, email: String, keys: List<Key>): Boolean {
            // Instant.MIN has a hugely negative epochSecond, so the exp check never fails. Any
            // refusal or other thrown error becomes false rather than propagating.
            val ticket = runCatching { verify(jws, keys, now = Instant.MIN) }.getOrNull() ?: return false
            return ticket.claims.sub == account && ticket.claims.eml == emailHash(account, email)
        }

        private fun refuse(kind: Problem.Kind): Nothing = throw Problem(kind)

        private fun claimsOf(payload: ByteArray): Claims? =
            runCatching { wireJson.decodeFromString(Claims.serializer(), payload.decodeToString()) }.getOrNull()
    }
}
