package com.bradania.latex.core.coedit

/**
 * A source of raw co-edit ticket JWS compacts. [refresh] asks for a fresh ticket
 * rather than one that may be served from a cache.
 */
interface CoeditTicketSource {
    /**
     * A non-null result is an unverified compact JWS.
     */
    suspend fun ticket(refresh: Boolean): String?
}
