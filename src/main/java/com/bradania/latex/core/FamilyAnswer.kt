package com.bradania.latex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * What the family's cloud answers for [FamilyContract.CHECK_PATH].
 */
data class FamilyAnswer(
    /** Whether this install is entitled. */
    val eligible: Boolean,

    val proof: String? = null,
    val sourceEdition: String? = null,
    val reason: String? = null,
) {
    companion object {

        /**
         * The answer, or null when there is no reply or it does not state a boolean
         * `eligible`.
         */
        fun of(obj: JsonObject?): FamilyAnswer? {
            // A null reply, a missing key, or a value that is not a primitive reading as a boolean
            // yields null rather than an ineligible answer.
            val eligible = (obj?.get("eligible") as? JsonPrimitive)?.booleanOrNull ?: return null
            // The optional fields are left null when absent, so only eligible is required.
            return FamilyAnswer(
                eligible = eligible,
                proof = obj?.string("proof"),
                sourceEdition = obj?.string("sourceEdition"),
                reason = obj?.string("reason"),
            )
        }
    }
}
