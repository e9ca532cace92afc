/*
 * Holds fixed coedit settings: the relay base URL, and the ticket signing keys, each built from an
 * EC P-256 JWK object; checkNotNull throws when the object is first initialised if the JWK is
 * rejected.
 */
package com.bradania.latex.core.coedit

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The relay's base URL. */
object CoeditFeature {
    val relay: String = "https://coedit.example"

    /** The ticket signing keys. */
    val ticketKeys: List<CoeditTicket.Key> = listOf(
        checkNotNull(CoeditTicket.Key.jwk(buildJsonObject {
            put("kty", "EC")
            put("crv", "P-256")
            put("kid", "2026-11-26")
            put("x", "I_pJ-H6R9g6Mj33uCNFhDUVjGxjOBf2DgwmEiHClCuc")
            put("y", "PXQ2HT5Ehnw2w-2LnrpYpC3AaSDoROIe2NppvCg-eQQ")
        })),
    )
}
