/*
 * Declares, as suspending calls, the relay operations one project needs: membership and invites,
 * posting and reading frames, a checkpoint, a live socket and named blobs. Every call takes the
 * project string first, so each operation is scoped to one project.
 */
package com.bradania.latex.core.coedit

import java.time.Instant

/** The relay for one project: vaulted blobs, the frame log, the checkpoint, and
 *  membership with its invites. */
interface CoeditRelay {
    suspend fun create(project: String, device: String)
    suspend fun leave(project: String)
    suspend fun deleteProject(project: String)

    /** Redeem an invite for `device`, presenting the join `request`. */
    suspend fun join(project: String, invite: String, device: String, request: String)
    suspend fun state(project: String, device: String): RelayState
    suspend fun invite(project: String, invite: String): String
    suspend fun approve(
        project: String,
        device: String,
        account: String,
        deviceKey: String,
        cert: String,
        envelope: CoeditEnvelope,
    )
    suspend fun decline(project: String, device: String)
    suspend fun rotate(project: String, epoch: Int, envelopes: Map<String, CoeditEnvelope>)
    suspend fun remove(project: String, account: String)

    /**
     * A frame carries the epoch it was written under, and frame and putCheckpoint address frames
     * by an Int seq.
     */
    suspend fun postFrame(project: String, device: String, epoch: Int, data: ByteArray): Int
    suspend fun frame(project: String, seq: Int): ByteArray
    /**
     * The result may be null, so callers must handle a project with no checkpoint.
     */
    suspend fun checkpoint(project: String): Checkpoint?
    suspend fun putCheckpoint(project: String, seq: Int, epoch: Int, data: ByteArray)

    /**
     * events is a non-suspending callback, so a handler for a RelaySocketEvent cannot suspend
     * inside it.
     */
    suspend fun socket(
        project: String,
        device: String,
        after: Int,
        events: (RelaySocketEvent) -> Unit,
    ): RelaySocket

    suspend fun blobs(project: String): List<String>
    /**
     * Unlike frame, blob may return null, so a missing name need not come back as bytes.
     */
    suspend fun blob(project: String, name: String): ByteArray?
    suspend fun putBlob(project: String, name: String, data: ByteArray)
    suspend fun deleteBlob(project: String, name: String)
    suspend fun putInvite(project: String, invite: String, meta: String, expiresAt: Instant)
    suspend fun deleteInvite(project: String, invite: String)

    /**
     * A plain class, not a data class, so equals compares identity and never the data bytes.
     */
    class Checkpoint(val seq: Int, val epoch: Int, val data: ByteArray)
}
