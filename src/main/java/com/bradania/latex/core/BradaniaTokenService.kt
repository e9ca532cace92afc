/*
 * Posts the body from the proofs callback to the endpoint, adding a bearer header when a session
 * exists, and turns the JSON reply into a CompileToken. The token is held in a volatile field and
 * reused until refresh is asked for or invalidate clears it.
 */
package com.bradania.latex.core

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Exchanges `proofs` plus an optional session for a signed compile token, cached until shortly before it expires. */
class BradaniaTokenService(
    private val endpoint: String = "https://latex-token.example/api/latex/token",
    private val http: Http = UrlConnectionHttp(),
    private val proofs: suspend () -> Proofs,
) : TokenSource {
    class Proofs(val body: JsonObject, val bradaniaSession: String?)

    sealed class TokenError(message: String) : Exception(message) {
        data class Refused(val status: Int, val code: String) : TokenError("$status $code")
        data object InvalidResponse : TokenError("invalid response")
    }

    @Volatile private var cached: CompileToken? = null

    /** Drop the cached token so the next call mints a fresh one. */
    fun invalidate() { cached = null }

    override suspend fun token(refresh: Boolean): CompileToken {
        // Reuse only while more than 300 seconds remain, so a token expiring in four minutes is
        // minted again.
        cached?.let { if (!refresh && it.expiresAt.isAfter(Instant.now().plusSeconds(300))) return it }
        val p = proofs()
        val headers = buildMap {
            put("Content-Type", "application/json")
            p.bradaniaSession?.let { put("Authorization", "Bearer $it") }
        }
        val resp = http.send("POST", endpoint, headers, p.body.toString().encodeToByteArray())
        val json = jsonObjectOf(resp.body)
        // A non-200 reply becomes Refused with the reply's error string, or http_503 for a 503
        // without one.
        if (resp.status != 200) throw TokenError.Refused(resp.status, json?.string("error") ?: "http_${resp.status}")
        val token = json?.string("token")
        val plan = json?.string("plan")
        val expiresAt = instantOf(json?.string("expiresAt"))
        // Any non-string element rejects the whole servers list.
        val servers = (json?.get("servers") as? JsonArray)?.takeIf { a -> a.all { it is JsonPrimitive && it.isString } }?.map { it.jsonPrimitive.content }
        // A missing field throws before caching, so the earlier token stays.
        if (token == null || plan == null || expiresAt == null || servers == null) throw TokenError.InvalidResponse
        val t = CompileToken(token, plan, expiresAt, servers)
        cached = t
        return t
    }
}
