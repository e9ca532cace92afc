package com.bradania.latex.core

/**
 * The account that a Google Play purchase is for.
 *
 * The user id is hashed, so the value is stable without being recoverable.
 */
object PlayBinding {
    /**
     * toByteArray encodes UTF-8, so equal ids hash equally on every platform.
     */
    fun accountId(userId: String): String = ProjectSnapshot.sha256(userId.toByteArray())
}
