package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** A whole number from an unquoted literal: an integer, or a whole-valued number within Int range. */
internal object WholeNumberSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.family.WholeNumber", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        // A quoted "3" or a null is rejected before any number is read.
        val primitive = literal(decoder)
        // Integer text within Int range returns here. 3.0, 1e2 and out-of-range integers fall
        // through.
        primitive.intOrNull?.let { return it }
        // A whole-valued double is accepted; a fractional one is not a whole number.
        // Example: 2.0 gives 2. 2.5 fails the rint check, and 3e10 fails the Int range check.
        return primitive.doubleOrNull
            ?.takeIf { it == Math.rint(it) && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }
            ?.toInt()
            ?: throw SerializationException("Not a whole number: $primitive")
    }
}
