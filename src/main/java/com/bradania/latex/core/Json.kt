package com.bradania.latex.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Lenient JSON codec: ignores unknown keys and omits null values. */
val json: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
}

/** Like [json], but also encodes properties that still hold their default values. */
val wireJson: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
  encodeDefaults = true
}

val tolerantJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Malformed text, or a root that is not an object, gives null instead of throwing.
 */
fun jsonObjectOf(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

fun jsonObjectOf(data: ByteArray): JsonObject? = jsonObjectOf(data.decodeToString())

fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Quoted numbers such as "5" give null, as do fractions, out-of-range values and booleans.
 */
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

/** The error code of an API answer: `error.code`, a string `error`, or `http_<status>`. */
fun errorCode(answer: JsonObject?, status: Int): String {
  val error = answer?.get("error")
  (error as? JsonObject)?.string("code")?.let { return it }
  (error as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { return it }
  return "http_$status"
}

/**
 * This always prints three fraction digits and a literal Z. The UTC zone lets the pattern format
 * an Instant.
 */
private val isoMillis: DateTimeFormatter =
  DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun instantOf(text: String?): Instant? = text?.let { runCatching { Instant.parse(it) }.getOrNull() }

fun isoText(instant: Instant): String = isoMillis.format(instant)
