package com.bradania.latex.core.coedit

import kotlinx.serialization.Serializable

/**
 * The relay's view of a co-edit project: membership (`members`), the envelope, a checkpoint
 * cursor, the pending requests and invites, plus `you` (own role + `device`) and the
 * `rotationNeeded` flag.
 *
 * [owner] is distinct from `you.role`.
 */
@Serializable
data class RelayState(
    val project: String,
    val owner: String,
    val epoch: Int,
    val seq: Int,
    val you: You,
    val checkpoint: Checkpoint? = null,
    val members: List<Member>,
    val envelope: CoeditEnvelope? = null,
    val rotationNeeded: Boolean,
    val pending: List<Pending>,
    val invites: List<Invite>,
) {
    /** `you`: the caller's role and, optionally, its own `device`. */
    @Serializable
    data class You(
        val role: String,
        val device: String? = null,
    )

    /**
     * Has its own seq and epoch, apart from the state's top-level pair.
     */
    @Serializable
    data class Checkpoint(
        val seq: Int,
        val epoch: Int,
    )

    @Serializable
    data class Member(
        val account: String,
        val devices: List<Device>,
    )

    /**
     * deviceKey and cert default to null, so entries without them still deserialize.
     */
    @Serializable
    data class Device(
        val device: String,
        val deviceKey: String? = null,
        val cert: String? = null,
    )

    /**
     * Only `at` may be missing; any other absent field fails deserialization.
     */
    @Serializable
    data class Pending(
        val device: String,
        val account: String,
        val invite: String,
        val request: String,
        val at: String? = null,
    )

    /**
     * expiresAt has no default, so every invite must carry it.
     */
    @Serializable
    data class Invite(
        val invite: String,
        val expiresAt: String,
    )
}
