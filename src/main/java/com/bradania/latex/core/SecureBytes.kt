package com.bradania.latex.core

import java.security.SecureRandom

/** Cryptographic random bytes. */
object SecureBytes {
    /**
     * Created once and shared by every call.
     */
    private val generator = SecureRandom()

    /** Fresh random bytes, for a key or a nonce. */
    fun random(count: Int): ByteArray = ByteArray(count).also { generator.nextBytes(it) }
}
