package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Decodes and encodes one record type of the family with [familyJson]. A record
 * is only read when it states exactly this format's version.
 *
 * @param carriesVersion whether a record must state its version; when true, a
 *   record stating none is refused as well.
 * @param snakeCase whether the version is spelt `schema_version`.
 */
class FamilyFormat<T>(
    private val serializer: KSerializer<T>,
    private val version: Int,
    private val carriesVersion: Boolean = true,
    private val snakeCase: Boolean = false,
    coerceInputValues: Boolean = false,
) {
    private val familyJson = if (coerceInputValues) coercingFamilyJson else com.bradania.family.familyJson

    fun decode(text: String): T {
        // The text is read twice. The first pass takes only the version, so a record of another
        // generation is refused before its body meets this shape.
        val seenVersion =
            if (snakeCase) {
                familyJson.decodeFromString(SchemaVersionProbe.serializer(), text).version
            } else {
                familyJson.decodeFromString(VersionProbe.serializer(), text).version
            }
        // A version other than this one names a different generation; the body
        // is not decoded against the wrong shape.
        if (seenVersion != null && seenVersion != version) {
            throw UnknownVersionException(seenVersion)
        }
        // When carriesVersion is false, a record stating no version gets past both checks and is
        // decoded as this version.
        if (seenVersion == null && carriesVersion) {
            throw UnknownVersionException(null)
        }
        return familyJson.decodeFromString(serializer, text)
    }

    fun encode(value: T): String = familyJson.encodeToString(serializer, value)

    /**
     * With the default of null, a record without the key still parses here, and the checks above
     * decide whether it is read.
     */
    @Serializable
    private class VersionProbe(
        @Serializable(with = WholeNumberSerializer::class)
        val version: Int? = null,
    )

    @Serializable
    private class SchemaVersionProbe(
        @SerialName("schema_version")
        @Serializable(with = WholeNumberSerializer::class)
        val version: Int? = null,
    )
}

/**
 * The family's one JSON setup. Unknown keys are passed over, since the version probe reads a whole
 * record into a one-field class; defaults are written, so a record always states its version.
 */
internal val familyJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** [familyJson] that also reads an unknown enum value or a null for a non-null field as the default. */
internal val coercingFamilyJson = Json(familyJson) { coerceInputValues = true }
