package com.bradania.latex.core

import java.util.Base64

/**
 * Unpadded base64url (`-`/`_`, no `=`).
 */
object Base64URL {
    fun encode(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /** Null for any non-alphabet character (standard `+`/`/` included) or bad length. */
    fun decode(string: String): ByteArray? {
        // The JDK URL decoder also accepts `=` padding, so this check is what rejects it.
        if (!string.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) return null
        // A bad length, e.g. one leftover character, throws and becomes null.
        return runCatching { Base64.getUrlDecoder().decode(string) }.getOrNull()
    }
}
