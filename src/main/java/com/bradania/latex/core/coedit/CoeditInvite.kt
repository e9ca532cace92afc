/*
 * Holds an invite's project ID, invite ID and 32-byte secret, renders them as a link and parses
 * such links back. A key derived from the secret seals invite metadata and join requests as JSON,
 * using a context built from the project and invite IDs, plus the device for requests; the open
 * methods rebuild that context from the same values. Failed opens surface as CoeditCryptoError.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.SecureBytes
import com.bradania.latex.core.wireJson

/** A collaboration invite. The secret travels in the #k= fragment of the link. */
class CoeditInvite(
    val project: String,
    val invite: String,
    val secret: ByteArray,
) {
    /**
     * Shape is prefix, project ID, '.', invite ID, then '#k=' and the base64url secret; parse
     * reads this same shape.
     */
    val link: String
        get() = "$WEB_PREFIX$project.$invite#k=${Base64URL.encode(secret)}"

    internal val key: ByteArray get() = CoeditCrypto.derive(secret, "invite")

    fun sealMeta(meta: CoeditInviteMeta): String =
        Base64URL.encode(
            CoeditCrypto.seal(
                wireJson.encodeToString(CoeditInviteMeta.serializer(), meta).toByteArray(),
                key,
                CoeditCrypto.context("invite", project, invite),
            ),
        )

    fun openMeta(box: String): CoeditInviteMeta =
        decode(box, CoeditCrypto.context("invite", project, invite)) {
            wireJson.decodeFromString(CoeditInviteMeta.serializer(), it)
        }

    /**
     * The device is bound into the context, so openRequest must get the same device string.
     */
    fun sealRequest(request: CoeditJoinRequest, device: String): String =
        Base64URL.encode(
            CoeditCrypto.seal(
                wireJson.encodeToString(CoeditJoinRequest.serializer(), request).toByteArray(),
                key,
                CoeditCrypto.context("join", project, invite, device),
            ),
        )

    fun openRequest(box: String, device: String): CoeditJoinRequest =
        decode(box, CoeditCrypto.context("join", project, invite, device)) {
            wireJson.decodeFromString(CoeditJoinRequest.serializer(), it)
        }

    /**
     * A null base64url decode and any exception from opening or JSON parsing both end in
     * CoeditCryptoError.
     */
    private fun <T> decode(box: String, aad: String, read: (String) -> T): T =
        Base64URL.decode(box)?.let { runCatching { read(CoeditCrypto.open(it, key, aad).decodeToString()) }.getOrNull() }
            ?: throw CoeditCryptoError()

    /**
     * Secret compares by content, as ByteArray equals is by reference; hashCode uses
     * contentHashCode to match.
     */
    override fun equals(other: Any?): Boolean =
        other is CoeditInvite && other.project == project && other.invite == invite && other.secret.contentEquals(secret)

    override fun hashCode(): Int =
        (project.hashCode() * 31 + invite.hashCode()) * 31 + secret.contentHashCode()

    companion object {
        const val WEB_PREFIX = "https://coedit.example/latex/join/"
        const val APP_PREFIX = "texcoedit://join/"

        fun make(project: String) =
            CoeditInvite(project, CoeditID.make(), SecureBytes.random(32))

        /** Accepts both web (https) and app-scheme links; null on anything else. */
        fun parse(text: String): CoeditInvite? {
            val link = text.trim()
            val hash = link.indexOf('#')
            // Without a fragment there is no secret to read.
            if (hash < 0) return null
            val head = link.substring(0, hash)
            val prefix = listOf(WEB_PREFIX, APP_PREFIX).firstOrNull { head.startsWith(it) } ?: return null
            // Query and trailing slash are dropped first: 'P.I/?x=1' yields ['P', 'I'].
            val ids = head.substring(prefix.length).substringBefore('?').removeSuffix("/").split('.')
            // Fragment pairs split on '&', then on the first '=' only; the first 'k' pair wins, so
            // 'x=1&k=a=b' gives 'a=b'.
            val keyValue = splitNonEmpty(link.substring(hash + 1), '&')
                .map { splitNonEmpty(it, '=', 1) }
                .firstOrNull { it.size == 2 && it[0] == "k" }?.get(1) ?: return null
            val secret = Base64URL.decode(keyValue)
            // A null secret also fails here, since a null size is not 32.
            if (ids.size != 2 || !CoeditID.isValid(ids[0]) || !CoeditID.isValid(ids[1]) || secret?.size != 32)
                return null
            return CoeditInvite(ids[0], ids[1], secret)
        }

        /** Splits on [separator], dropping empty parts; after [maxSplits] parts the rest is kept whole. */
        private fun splitNonEmpty(s: String, separator: Char, maxSplits: Int = Int.MAX_VALUE): List<String> {
            val parts = ArrayList<String>()
            var start = 0
            var index = 0
            while (index < s.length && parts.size < maxSplits) {
                if (s[index] == separator) {
                    // Empty gaps are skipped: 'a&&b' on '&' gives ['a', 'b'].
                    if (index > start) parts.add(s.substring(start, index))
                    start = index + 1
                }
                index++
            }
            if (start < s.length) parts.add(s.substring(start))
            return parts
        }
    }
}
