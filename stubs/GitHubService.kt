// Stands in for GitHub's device sign-in (login/device/code, login/oauth/access_token, the code's page) and its API's /user.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * GitHub's web and API on one address: a device asks for a code, the person confirms that code at
 * /login/device as a login of their choosing, the device's next poll gets a token, and /user names
 * that login for the token.
 */
class GitHubService {
    private class Device(val code: String, val userCode: String, val clientID: String, val expiresAt: Long) {
        @Volatile var login: String? = null
    }

    private class User(val id: Long, val login: String)

    private val random = SecureRandom()
    private val devices = ConcurrentHashMap<String, Device>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val ids = AtomicLong(1000)

    fun start(launch: Launch) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            try {
                handle(exchange, base)
            } catch (e: Exception) {
                e.printStackTrace()
                if (exchange.responseCode < 0) runCatching { reply(exchange, 500, "text/plain", "${e.message}\n") }
            } finally {
                exchange.close()
            }
        }
        server.start()
        println("GitHub: $base (device codes are confirmed at $base/login/device)")
        launch.env["BRADANIA_LATEX_DEV_GITHUB"] = base
    }

    private fun handle(exchange: HttpExchange, base: String) {
        val post = exchange.requestMethod == "POST"
        val form = if (post) form(String(exchange.requestBody.readBytes())) else emptyMap()
        when (exchange.requestURI.path) {
            "/login/device/code" -> if (post) json(exchange, 200, deviceCode(form, base)) else notFound(exchange)
            "/login/oauth/access_token" -> if (post) json(exchange, 200, accessToken(form)) else notFound(exchange)
            "/login/device" -> page(exchange, if (post) confirm(form) else "")
            "/user" -> {
                // Whatever follows the first space counts as the token, so any scheme word passes,
                // whereas GitHub takes only the token and Bearer schemes.
                val user = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ')?.let(tokens::get)
                if (user == null) {
                    json(exchange, 401, buildJsonObject { put("message", "Bad credentials") })
                } else {
                    json(exchange, 200, buildJsonObject {
                        put("login", user.login)
                        put("id", user.id)
                        put("name", user.login.replaceFirstChar { it.uppercase() })
                        put("email", "${user.login}@127.0.0.1")
                    })
                }
            }
            else -> notFound(exchange)
        }
    }

    private fun deviceCode(form: Map<String, String>, base: String): JsonObject {
        val clientID = form["client_id"].orEmpty()
        // Any non-empty client_id gets a code here, while GitHub issues device codes only for the
        // client ID of a registered OAuth app, and the requested scope is ignored.
        if (clientID.isEmpty()) return buildJsonObject { put("error", "unauthorized_client") }
        val letters = "BCDFGHJKLMNPQRSTVWXZ0123456789"
        val userCode = (0 until 8).map { letters[random.nextInt(letters.length)] }.joinToString("").chunked(4).joinToString("-")
        val device = Device(randomHex(20), userCode, clientID, System.currentTimeMillis() + EXPIRES_IN * 1000L)
        devices[device.code] = device
        println("GitHub: code $userCode waits; confirm it at $base/login/device")
        return buildJsonObject {
            put("device_code", device.code)
            put("user_code", userCode)
            put("verification_uri", "$base/login/device")
            put("expires_in", EXPIRES_IN)
            put("interval", INTERVAL)
        }
    }

    private fun accessToken(form: Map<String, String>): JsonObject {
        val device = devices[form["device_code"].orEmpty()]
        val error = when {
            form["grant_type"] != "urn:ietf:params:oauth:grant-type:device_code" -> "unsupported_grant_type"
            device == null -> "incorrect_device_code"
            device.clientID != form["client_id"] -> "incorrect_client_credentials"
            device.expiresAt < System.currentTimeMillis() -> "expired_token"
            // Polls are never rate-limited: GitHub answers slow_down to a device that polls faster
            // than the interval, but this stub keeps answering authorization_pending until the
            // code is confirmed.
            device.login == null -> "authorization_pending"
            else -> null
        }
        if (error != null) return buildJsonObject { put("error", error) }
        devices.remove(device!!.code)
        val user = users.computeIfAbsent(device.login!!) { User(ids.incrementAndGet(), it) }
        val token = "gho_" + randomHex(18)
        tokens[token] = user
        println("GitHub: signed in as @${user.login}")
        // This reply is always JSON with scope repo; GitHub answers form-encoded unless the
        // request accepts JSON, and it reports the scopes actually granted.
        return buildJsonObject {
            put("access_token", token)
            put("token_type", "bearer")
            put("scope", "repo")
        }
    }

    /** A person confirms a waiting code as a login: the text the page shows after. */
    private fun confirm(form: Map<String, String>): String {
        val code = form["user_code"].orEmpty().uppercase().filter { it.isLetterOrDigit() }
        val login = form["login"].orEmpty().filter { it.isLetterOrDigit() || it == '-' }.ifEmpty { "me" }
        val device = devices.values.firstOrNull { it.userCode.replace("-", "") == code && it.expiresAt > System.currentTimeMillis() }
            ?: return "No sign-in waits for that code."
        device.login = login
        println("GitHub: code ${device.userCode} confirmed as @$login")
        return "Confirmed: the device signs in as @$login."
    }

    private fun page(exchange: HttpExchange, note: String) = reply(exchange, 200, "text/html; charset=utf-8", """
        <!doctype html><title>Device sign-in</title><p>$note</p>
        <form method="post">Code <input name="user_code"> as <input name="login" value="me">
        <button>Confirm</button></form>
    """.trimIndent())

    private fun json(exchange: HttpExchange, status: Int, body: JsonObject) =
        reply(exchange, status, "application/json", body.toString())

    private fun notFound(exchange: HttpExchange) = json(exchange, 404, buildJsonObject { put("message", "Not Found") })

    private fun reply(exchange: HttpExchange, status: Int, type: String, text: String) =
        exchange.answer(status, type, text.toByteArray())

    private companion object {
        const val EXPIRES_IN = 900
        const val INTERVAL = 5
    }
}
