/*
 * Immutable snapshot of notice settings, per-event counts, per-product show, close and install
 * records, and the current time for choosing notices.
 */
package com.bradania.family

import java.time.Instant

data class FamilyNoticeState(
    val enabled: Boolean = true,
    val blocked: Boolean = false,
    val counts: Map<String, Int> = emptyMap(),
    val installed: Set<String> = emptySet(),
    val shownAt: Map<String, Instant> = emptyMap(),
    val closed: Set<String> = emptySet(),
    val installedAt: Instant,
    val lastShownAt: Instant? = null,
    val now: Instant,
)
