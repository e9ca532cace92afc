// Stands in for the account service (Platform.apiBase): e-mail code sign-in, sessions, an always unpaid entitlement, compile tokens, the update feed and the family catalogue.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.Json

/**
 * The account service on 127.0.0.1. Accounts, codes and sessions live as long as the process.
 * There is no mail service here: the sign-in code is printed on the console in place of the mail.
 * Nothing is ever paid for: every claim, checkout and family discount is refused with a code the
 * app words. [compileServers] are the compile service's bases handed out with each compile token.
 */
class AccountService(private val compileServers: List<String>, private val files: File = File("stubs")) {
    private class Code(val code: String, val until: Long)
    private class Session(val userId: String, val email: String)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Code>()
    private val users = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                runCatching { answer(it) }.onFailure { e -> reply(it, 500, error("server_error", e.toString())) }
            }
        }
        server.start()
    }


    private fun answer(x: HttpExchange) {
        val route = x.requestMethod + " " + x.requestURI.path
        val body = runCatching { Json.parseToJsonElement(x.requestBody.readBytes().decodeToString()) as? JsonObject }
            .getOrNull() ?: JsonObject(emptyMap())
        when (route) {
            "POST /api/account/code" -> requestCode(x, body)
            "POST /api/account/session" -> signIn(x, body)
            "GET /api/latex/app-update" -> serveFile(x, "app-update.json")
            "GET /family/v1.json" -> serveFile(x, "family-v1.json")
            else -> {
                // Every other call is made for a signed-in account.
                val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val session = token?.let { sessions[it] }
                if (session == null) {
                    // The token service reads a plain string error, the account calls a nested one.
                    if (route == "POST /api/latex/token") reply(x, 401, buildJsonObject { put("error", "session_invalid") })
                    else reply(x, 401, error("session_invalid"))
                    return
                }
                signedIn(x, route, body, token, session)
            }
        }
    }

    private fun requestCode(x: HttpExchange, body: JsonObject) {
        val email = body.text("email")?.trim()?.lowercase()
        if (email == null || !EMAIL.matches(email)) return reply(x, 400, error("invalid_request", "email"))
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, System.currentTimeMillis() + CODE_MILLIS)
        // The mail's stand-in: the message the account service would send.
        println("Account service mail to $email (${body.text("locale")}): your sign-in code is $code")
        reply(x, 204, null)
    }

    private fun signIn(x: HttpExchange, body: JsonObject) {
        val email = body.text("email")?.trim()?.lowercase() ?: return reply(x, 400, error("invalid_request", "email"))
        val kept = codes[email]
        if (kept == null || kept.until < System.currentTimeMillis() || kept.code != body.text("code")?.trim()) {
            return reply(x, 400, error("code_invalid"))
        }
        codes.remove(email)
        val userId = users.getOrPut(email) { "u_" + randomHex(8) }
        val token = "rct_" + randomHex(24)
        sessions[token] = Session(userId, email)
        reply(x, 200, buildJsonObject { put("token", token); put("userId", userId) })
    }

    private fun signedIn(x: HttpExchange, route: String, body: JsonObject, token: String, session: Session) {
        val familyCode = body.text("familyCode")
        // No code is ever issued here, so every code is unknown; without one there is no family purchase to go on.
        val familyReason = if (familyCode != null) "code_invalid" else "upgrade_not_eligible"
        when (route) {
            "DELETE /api/account/session" -> {
                sessions.remove(token)
                reply(x, 204, null)
            }
            "DELETE /api/account" -> {
                users.remove(session.email)
                codes.remove(session.email)
                sessions.values.removeIf { it.userId == session.userId }
                reply(x, 204, null)
            }
            "GET /api/entitlement" -> reply(x, 200, entitlement(session))
            "POST /api/entitlement/claim" -> reply(x, 403, error("store_unavailable", "no purchases on this server"))
            "POST /api/family/check" -> reply(x, 200, buildJsonObject { put("eligible", false); put("reason", familyReason) })
            "POST /api/family/code" -> reply(x, 403, error("family_code_unavailable", "no Pro bought"))
            "POST /api/latex/checkout" -> {
                if (body.text("product") !in PRODUCTS) return reply(x, 400, error("invalid_request", "product"))
                reply(x, 403, error("checkout_unavailable", "no purchases on this server"))
            }
            "POST /api/upgrade-checkout" -> reply(x, 403, error("upgrade_not_eligible", familyReason))
            "POST /api/latex/manage" -> reply(x, 403, error("portal_unavailable", "no subscription"))
            "POST /api/latex/token" -> {
                val issued = CompileTokens.issue("free", TOKEN_SECONDS, session.userId)
                reply(x, 200, buildJsonObject {
                    put("token", issued.token)
                    put("plan", issued.plan)
                    put("expiresAt", Instant.ofEpochSecond(issued.expiresAt).toString())
                    put("servers", JsonArray(compileServers.map(::JsonPrimitive)))
                })
            }
            else -> reply(x, 404, error("not_found"))
        }
    }

    /** The account's entitlement: no Pro, no Plus, no trial. */
    private fun entitlement(session: Session) = buildJsonObject {
        put("userId", session.userId)
        put("serverTime", Instant.now().toString())
    }

    /** The update feed and the family catalogue as a person left them in stubs/. */
    private fun serveFile(x: HttpExchange, name: String) {
        val file = files.resolve(name)
        if (!file.isFile) return reply(x, 404, error("not_found"))
        x.answer(200, "application/json", file.readBytes())
    }

    private fun error(code: String, reason: String? = null) = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            reason?.let { put("reason", it) }
        }
    }

    private fun reply(x: HttpExchange, status: Int, body: JsonObject?) =
        x.answer(status, "application/json", body?.toString()?.encodeToByteArray())

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val PRODUCTS = setOf("pro", "plus_monthly", "plus_yearly")
        const val CODE_MILLIS = 15 * 60_000L
        const val TOKEN_SECONDS = 3600L
    }
}
