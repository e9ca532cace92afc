package com.bradania.latex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The family code and proof sent along with a request; either may be absent.
 */
data class FamilyProofs(
    val code: String? = null,
    val proof: String? = null,
) {
    fun putInto(body: JsonObjectBuilder) {
        // Absent values are left out entirely instead of being written as null.
        proof?.let { body.put("familyProof", it) }
        code?.let { body.put("familyCode", FamilyCode.display(it)) }
    }

    fun toJson(): JsonObject = buildJsonObject { putInto(this) }

    /** Contents stay out of any log; only their presence is shown. */
    override fun toString(): String = "FamilyProofs(code=${code != null}, proof=${proof != null})"

    companion object {
        /**
         * Both values are null, so toJson gives an empty object and putInto adds nothing.
         */
        val NONE = FamilyProofs()
    }
}
