/*
 * Reads the raw element for the strict boolean and whole-number serializers and keeps it only if
 * it is an unquoted, non-null primitive.
 */
package com.bradania.family

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Reads a primitive that is neither null nor a quoted string. */
internal fun literal(decoder: Decoder): JsonPrimitive {
    val element: JsonElement = (decoder as JsonDecoder).decodeJsonElement()
    val primitive = element as? JsonPrimitive
    // JsonNull is itself a JsonPrimitive and needs its own test. A quoted "5" has isString set and
    // is rejected.
    if (primitive == null || primitive is JsonNull || primitive.isString) {
        throw SerializationException("Expected an unquoted literal, found $element")
    }
    return primitive
}
