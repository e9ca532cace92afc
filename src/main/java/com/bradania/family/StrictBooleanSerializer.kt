/*
 * Decodes a boolean only from an unquoted literal, so the quoted string "true" and null are both
 * rejected. Encoding writes a plain boolean.
 */
package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.booleanOrNull

internal object StrictBooleanSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.family.StrictBoolean", PrimitiveKind.BOOLEAN)

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)

    override fun deserialize(decoder: Decoder): Boolean {
        // literal casts the decoder to JsonDecoder, so this serializer decodes only through a JSON
        // format.
        val primitive = literal(decoder)
        // An unquoted literal that is not a boolean, such as 1, yields null and fails here.
        return primitive.booleanOrNull ?: throw SerializationException("Not a boolean: $primitive")
    }
}
