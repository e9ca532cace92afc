/*
 * Converts Instant values to and from a single string for kotlinx.serialization, handing the text
 * form to FamilyDate both ways; reading fails with SerializationException when FamilyDate.parse
 * gives null.
 */
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a point in time as a string. It uses FamilyDate in both directions.
 */
object InstantSerializer : KSerializer<Instant> {
    /**
     * Declaring a primitive STRING kind makes formats expect one plain string value here.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.family.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) =
        encoder.encodeString(FamilyDate.format(value))

    override fun deserialize(decoder: Decoder): Instant {
        val raw = decoder.decodeString()
        // A null from parse is the only failure signal, so the exception quotes the rejected text.
        return FamilyDate.parse(raw) ?: throw SerializationException("Not a family date: $raw")
    }
}
