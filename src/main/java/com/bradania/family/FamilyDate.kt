package com.bradania.family

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.text.Regex

/**
 * Converts RFC3339 `instant` strings to and from platform [java.time.Instant]s.
 *
 * Only whole-second timestamps match the accepted shape: a string with
 * sub-second digits makes `parse` return null.
 */
internal object FamilyDate {

    private val SHAPE = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(Z|[+-]\d{2}:\d{2})""")

    /** Parses the accepted timestamp form, or null when it is anything else. */
    fun parse(text: String): Instant? {
        // The shape check runs first, so fractional seconds are rejected even though
        // ISO_OFFSET_DATE_TIME alone would accept them.
        if (!SHAPE.matches(text)) return null
        return try {
            OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        } catch (error: Throwable) {
            // A string of the right shape can still name an impossible date, such as month 13;
            // that throws and becomes null.
            null
        }
    }

    /** Formats as a whole-second ISO-8601 UTC instant. */
    fun format(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
}
