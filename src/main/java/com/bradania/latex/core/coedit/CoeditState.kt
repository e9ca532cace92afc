package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized coedit state of a project.
 *
 * v defaults to 1 but is always written and must be present when read.
 * ownerKey holds the Base64URL encoding of the owner's key bytes.
 * written and orphans are keyed by doc key.
 */
@Serializable
data class CoeditState(
    @Required val v: Int = 1,
    val project: String,
    val device: String,
    val role: Role,
    val name: String,
    val account: String,
    val email: String,
    val folder: String,
    val seq: Int = 0,
    val invite: String? = null,
    val ownerKey: String,
    val written: Map<String, String> = emptyMap(),
    val ended: Boolean = false,
    val deleted: Boolean = false,
    val orphans: Map<String, Long> = emptyMap(),
) {
    @Serializable
    enum class Role {
        /**
         * Stored state uses these lowercase names rather than the constant names, so changing a
         * SerialName makes existing state unreadable.
         */
        @SerialName("owner") OWNER,
        @SerialName("member") MEMBER,
        @SerialName("pending") PENDING,
    }

    /**
     * Takes the owner's key as raw bytes and stores its Base64URL encoding, so callers never
     * encode it themselves. All other fields start at their defaults: v is 1, seq is 0, written
     * and orphans are empty, and ended and deleted are false.
     */
    constructor(
        project: String,
        device: String,
        role: Role,
        name: String,
        account: String,
        email: String,
        folder: String,
        ownerKey: ByteArray,
        invite: String? = null,
    ) : this(
        project = project,
        device = device,
        role = role,
        name = name,
        account = account,
        email = email,
        folder = folder,
        invite = invite,
        ownerKey = Base64URL.encode(ownerKey),
    )
}
