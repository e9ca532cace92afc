package com.bradania.latex.core

import java.time.Instant

/**
 * An issued join [ticket], the moment it expires, and the relay it belongs to.
 *
 * [relay] is `null` when no relay came with the ticket.
 */
data class CoeditIssuedTicket(
    val ticket: String,
    val expiresAt: Instant,
    val relay: String?,
)
