/*
 * Turns relay JSON text into typed messages and builds the JSON text sent back to the relay.
 * decode parses the text, switches on the "t" tag, and returns null when the text is not a JSON
 * object, the tag is missing or unknown, or any required field is absent; optional fields simply
 * become null. push and presence produce the only two outgoing shapes, each tagged in "t".
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.int
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

sealed interface RelayMessage {
    data class Ready(val seq: Int, val checkpoint: RelayState.Checkpoint?) : RelayMessage
    data class Presence(val device: String, val data: String) : RelayMessage
    data class Ack(val ref: String, val seq: Int) : RelayMessage
    /**
     * ref may be absent from an incoming nack, but code is required.
     */
    data class Nack(val ref: String?, val code: String) : RelayMessage
    data object State : RelayMessage
    data class Left(val device: String) : RelayMessage
    data object CheckpointWanted : RelayMessage
    /**
     * Only seq and epoch are required; device, data and size stay null when missing.
     */
    data class Frame(
        val seq: Int, val epoch: Int, val device: String?,
        val data: String?, val size: Int?,
    ) : RelayMessage

    companion object {
        fun decode(text: String): RelayMessage? {
            val obj = jsonObjectOf(text) ?: return null
            // Each "?: return null" returns from decode itself, not just from the when branch, so
            // one missing required field rejects the whole message; for example
            // {"t":"ack","ref":"a"} with no seq decodes to null.
            return when (obj.string("t") ?: return null) {
                "frame" -> Frame(
                    seq = obj.int("seq") ?: return null,
                    epoch = obj.int("epoch") ?: return null,
                    device = obj.string("device"),
                    data = obj.string("data"),
                    size = obj.int("size"),
                )

                "ready" -> Ready(
                    seq = obj.int("seq") ?: return null,
                    // A checkpoint is only kept when both seq and epoch are present.
                    checkpoint = (obj["checkpoint"] as? JsonObject)?.let { c ->
                        val s = c.int("seq")
                        val e = c.int("epoch")
                        if (s != null && e != null)
                            RelayState.Checkpoint(s, e) else null
                    },
                )

                "presence" -> Presence(
                    device = obj.string("device") ?: return null,
                    data = obj.string("data") ?: return null,
                )

                "ack" -> Ack(
                    ref = obj.string("ref") ?: return null,
                    seq = obj.int("seq") ?: return null,
                )

                "nack" -> Nack(obj.string("ref"), obj.string("code") ?: return null)
                "state" -> RelayMessage.State
                "left" -> Left(obj.string("device") ?: return null)
                "checkpointWanted" -> RelayMessage.CheckpointWanted
                else -> null
            }
        }

        /**
         * Builds the outgoing message tagged "push" from ref, epoch and data, returned as compact
         * JSON text.
         */
        fun push(ref: String, epoch: Int, data: String): String =
            buildJsonObject {
                put("data", data)
                put("epoch", epoch)
                put("ref", ref)
                put("t", "push")
            }.toString()

        fun presence(data: String): String =
            buildJsonObject {
                put("data", data)
                put("t", "presence")
            }.toString()
    }
}
