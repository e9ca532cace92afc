package com.bradania.latex.core.coedit

import com.bradania.latex.core.Http
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.instantOf
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tickets for a relay in dev mode, asked of the relay's own `/dev/ticket` endpoint
 * and cached until shortly before they expire.
 */
class DevCoeditTickets(
    private val base: String,
    private val account: String,
    private val email: String,
    private val plan: String = "plus",
    private val http: Http = UrlConnectionHttp(),
) : CoeditTicketSource {
    private class Cached(val ticket: String, val until: Instant)

    @Volatile
    private var cached: Cached? = null

    override suspend fun ticket(refresh: Boolean): String {
        // A cached ticket is reused while it has more than five minutes left.
        cached?.let { entry ->
            if (!refresh && Instant.now().plusSeconds(300).isBefore(entry.until)) return entry.ticket
        }
        val body = buildJsonObject {
            put("sub", account)
            put("email", email)
            put("plan", plan)
        }.toString().toByteArray()
        val response = http.send(
            "POST",
            "${base.trimEnd('/')}/dev/ticket",
            mapOf("Content-Type" to "application/json"),
            body,
        )
        val decoded = jsonObjectOf(response.body)
        val ticket = decoded?.let { it.string("ticket") }
        val until = instantOf(decoded?.let { it.string("expiresAt") })
        if (response.status != 200 || ticket == null || until == null) {
            throw RelayError(response.status, "dev_ticket")
        }
        cached = Cached(ticket, until)
        return ticket
    }

    /** The relay's keys, from its `/dev/keys` endpoint. */
    suspend fun keys(): List<CoeditTicket.Key> {
        val response = http.send("GET", "${base.trimEnd('/')}/dev/keys", emptyMap(), null)
        return CoeditTicket.Key.set(response.body)
    }
}
