/*
 * Writes a PaperRef as a single string in its edition:library:id form and rebuilds it with
 * PaperRef.parse, so both directions share one text format.
 */
package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object PaperRefSerializer : KSerializer<PaperRef> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.family.PaperRef", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PaperRef) =
        encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): PaperRef {
        val value = decoder.decodeString()
        // parse gives null for text with fewer than two colons or an empty part; for example
        // "a::b" has an empty library, and that null is reported as a SerializationException.
        return PaperRef.parse(value)
            ?: throw SerializationException("Not a paper ref: $value")
    }
}
