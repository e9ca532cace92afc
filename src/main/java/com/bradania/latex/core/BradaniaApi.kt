/*
 * BradaniaApi is a client for a JSON-over-HTTP account, entitlement, family and checkout server.
 * Each public method builds an optional JSON body and sends it through the private call(), which
 * adds headers, sends the request through Http and returns the parsed object on a 2xx status,
 * throwing BradaniaApiError otherwise. Helpers such as entitlementOf, checkoutOf and httpsUrl turn
 * that object into typed results. A missing or malformed field goes to invalidResponse, which
 * throws with status 200. signIn returns the BradaniaSession whose token the later calls send as a
 * bearer credential.
 */
package com.bradania.latex.core

import com.bradania.family.FamilyEdition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BradaniaApi(
    val client: ClientInfo,
    private val http: Http = UrlConnectionHttp(readTimeoutMs = 30_000),
    val base: String = "https://bradania.com",
) {

    companion object {
        const val PACKAGE = "com.bradania.latex"
        const val PLAY_PLUS = "com.bradania.latex.plus"
        const val PLAY_PRO = "com.bradania.latex.pro"

        /**
         * Google Play's subscription-management deep link for this app.
         */
        const val PLAY_SUBSCRIPTIONS =
            "https://play.google.com/store/account/subscriptions?sku=$PLAY_PLUS&package=$PACKAGE"

        /**
         * Passing this instead of null makes call set Content-Type and send the body "{}" for
         * POSTs that carry no fields.
         */
        private val EMPTY_BODY = JsonObject(emptyMap())
    }

    // account

    suspend fun requestCode(email: String, locale: String) {
        // The result is ignored, so an empty 2xx reply is accepted here.
        call(
            "POST", "/api/account/code", null, edition = false,
            body = buildJsonObject {
                put("email", email)
                put("locale", locale)
            },
        )
    }

    suspend fun signIn(email: String, code: String): BradaniaSession {
        val obj = call(
            "POST", "/api/account/session", null, edition = false,
            body = buildJsonObject {
                put("email", email)
                put("code", code)
            },
        )
        val token = obj?.string("token")
        val userId = obj?.string("userId")
        // A token is accepted only if it has the "rct_" prefix and a userId is present, so a 2xx
        // reply without both ends in invalidResponse.
        if (token == null || !token.startsWith("rct_") || userId == null) invalidResponse()
        // The request sends the email as given, while the session stores it trimmed.
        return BradaniaSession(token = token, userId = userId, email = email.trim())
    }

    suspend fun signOut(session: BradaniaSession) {
        try {
            call("DELETE", "/api/account/session", session, edition = false)
        } catch (error: BradaniaApiError) {
            // An error marked sessionEnded is swallowed, so signing out a session the server has
            // already ended still completes normally. Any other error propagates.
            if (!error.sessionEnded) throw error
        }
    }

    suspend fun deleteAccount(session: BradaniaSession) {
        call("DELETE", "/api/account", session, edition = false)
    }

    // entitlement

    suspend fun entitlement(session: BradaniaSession): Entitlement =
        entitlementOf(call("GET", "/api/entitlement", session))

    suspend fun claimTrial(session: BradaniaSession, platform: String): Entitlement =
        entitlementOf(
            call(
                "POST", "/api/entitlement/claim", session,
                body = buildJsonObject {
                    put("platform", platform)
                    put("kind", "trial")
                },
            )
        )

    /**
     * Verify a Google Play purchase and return the resulting entitlement.
     *
     * [proofs] are sent along with the purchase in the same request body.
     */
    suspend fun claimPlay(
        session: BradaniaSession,
        kind: String,
        productId: String,
        purchaseToken: String,
        proofs: FamilyProofs = FamilyProofs.NONE,
    ): Entitlement =
        entitlementOf(
            call(
                "POST", "/api/entitlement/claim", session,
                body = buildJsonObject {
                    put("platform", "google")
                    put("kind", kind)
                    put("packageName", PACKAGE)
                    put("productId", productId)
                    put("purchaseToken", purchaseToken)
                    proofs.putInto(this)
                },
            )
        )

    // family

    /**
     * Ask the server what the given proofs amount to for this account.
     * A non-2xx response throws [BradaniaApiError].
     */
    suspend fun familyCheck(session: BradaniaSession, proofs: FamilyProofs): FamilyAnswer =
        FamilyAnswer.of(call("POST", "/api/family/check", session, body = proofs.toJson()))
            ?: invalidResponse()

    /**
     * Obtain a sharing code for the signed-in account.
     */
    suspend fun familyCode(session: BradaniaSession): IssuedCode {
        val obj = call("POST", "/api/family/code", session, body = EMPTY_BODY)
        // If normalize yields null, the code counts as missing and the next line rejects the
        // response.
        val code = obj?.string("code")?.let(FamilyCode::normalize)
        if (obj == null || code == null) invalidResponse()
        return IssuedCode(
            code = code,
            expiresAt = instantOf(obj.string("expiresAt")),
            edition = obj.string("edition"),
        )
    }

    /** Start a web checkout for [product]. */
    suspend fun checkout(session: BradaniaSession, product: CheckoutProduct): Checkout =
        checkoutOf(call("POST", "/api/latex/checkout", session, body = buildJsonObject { put("product", product.wire) }))

    /**
     * Start an upgrade checkout priced with the given proofs.
     */
    suspend fun upgradeCheckout(
        session: BradaniaSession,
        proofs: FamilyProofs,
    ): Checkout =
        checkoutOf(call("POST", "/api/upgrade-checkout", session, body = proofs.toJson()))

    /**
     * Fetch the subscription-management URL for this account.
     */
    suspend fun manage(session: BradaniaSession): String =
        httpsUrl(call("POST", "/api/latex/manage", session, body = EMPTY_BODY), "url")

    /**
     * Obtain a ticket for the co-editing relay.
     */
    suspend fun coeditTicket(session: BradaniaSession): CoeditIssuedTicket {
        val obj = call(
            "POST", "/api/latex/coedit/ticket", session,
            body = buildJsonObject { put("email", session.email) },
        )
        val ticket = obj?.string("ticket")
        val expiresAt = instantOf(obj?.string("expiresAt"))
        // All three of obj, ticket and expiresAt must be present. The relay field on the next line
        // stays optional.
        if (obj == null || ticket == null || expiresAt == null) invalidResponse()
        return CoeditIssuedTicket(ticket, expiresAt, obj.string("relay"))
    }

    private fun entitlementOf(obj: JsonObject?): Entitlement {
        if (obj == null) invalidResponse()
        // A decode failure of any kind is reported as invalid_response rather than as the
        // serializer's exception.
        return runCatching { json.decodeFromJsonElement(Entitlement.serializer(), obj) }
            .getOrElse { invalidResponse() }
    }

    private fun checkoutOf(obj: JsonObject?): Checkout =
        Checkout(httpsUrl(obj, "checkoutUrl"), obj?.string("transactionId"))

    // Only https URLs from the server are accepted.
    private fun httpsUrl(obj: JsonObject?, key: String): String =
        obj?.string(key)?.takeIf { it.startsWith("https://") } ?: invalidResponse()

    // The response lacks the expected fields.
    private fun invalidResponse(): Nothing = throw BradaniaApiError(200, "invalid_response")

    /**
     * call returns null only for a 2xx reply with an empty body. Callers that need fields treat
     * that null as an invalid response.
     */
    private suspend fun call(
        method: String,
        path: String,
        session: BradaniaSession?,
        edition: Boolean = true,
        body: JsonObject? = null,
    ): JsonObject? {
        val headers = buildMap {
            put("Accept", "application/json")
            put("X-Bradania-Client", client.header)
            // Account endpoints pass edition = false, so they are sent without the backend header.
            if (edition) {
                put("X-Bradania-Backend", FamilyEdition.LATEX.id)
            }
            if (session != null) put("Authorization", "Bearer ${session.token}")
            if (body != null) put("Content-Type", "application/json")
        }
        val response = http.send(
            method = method,
            url = base.trimEnd('/') + path,
            headers = headers,
            body = body?.toString()?.encodeToByteArray(),
        )
        // The body is parsed before the status check, so an error reply's JSON can supply the code
        // and reason.
        val obj = if (response.body.isEmpty()) null else jsonObjectOf(response.body)
        if (response.status in 200..299) return obj

        val err = obj?.get("error") as? JsonObject
        throw BradaniaApiError(
            status = response.status,
            code = errorCode(obj, response.status),
            retryAfter = response.header("Retry-After")?.trim()?.toIntOrNull(),
            reason = err?.string("reason"),
        )
    }
}
