/*
 * Makes random base64url identifiers from 16 bytes and validates or decodes such text back to
 * exactly that many bytes.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.SecureBytes

/** 22-character base64url identifiers (128 random bits). */
object CoeditID {
    const val BYTE_COUNT = 16

    fun make(): String = Base64URL.encode(SecureBytes.random(BYTE_COUNT))

    fun isValid(id: String): Boolean =
        id.length == 22 && Base64URL.decode(id)?.size == BYTE_COUNT

    /**
     * Null when decoding fails or the size differs.
     */
    fun bytes(id: String): ByteArray? =
        Base64URL.decode(id)?.takeIf { it.size == BYTE_COUNT }
}
