/*
 * Serializable join payload holding a device key, email and ticket, where decoding rejects input
 * lacking the version field v.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class CoeditJoinRequest(
    val deviceKey: String,
    val email: String,
    val ticket: String,
    @Required val v: Int = 1,
) {
    /**
     * Accepts raw device key bytes and stores them as Base64URL text.
     */
    constructor(deviceKey: ByteArray, email: String, ticket: String) :
        this(
            Base64URL.encode(deviceKey),
            email,
            ticket,
        )
}
