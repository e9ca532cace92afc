/*
 * Serves a ticket string, reusing the last one from the request function and calling it again only
 * when none is kept or reuse is refused.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.CoeditIssuedTicket
import java.time.Instant

/**
 * Tickets issued through [request], cached until shortly before they expire.
 */
class BradaniaCoeditTickets(
    private val request: suspend () -> CoeditIssuedTicket,
) : CoeditTicketSource {
    @Volatile
    private var cached: CoeditIssuedTicket? = null

    override suspend fun ticket(refresh: Boolean): String {
        // Reuse needs more than 300 seconds left: a ticket expiring at T is reused only before T
        // minus 300 s.
        cached?.let { if (!refresh && Instant.now().plusSeconds(300).isBefore(it.expiresAt)) return it.ticket }
        return request().also { cached = it }.ticket
    }
}
