/*
 * Runs the OAuth device authorization flow against GitHub and turns the result into a GitAccount.
 * `start` requests a device and user code, `token` polls with that Code until an access token
 * arrives or the flow ends, and `user` reads the profile with that token. `signIn` chains `token`,
 * `user` and `account` in that order. Both POST calls go through `post`, and every failure
 * surfaces as a `Failure` subtype.
 */
package com.bradania.latex.core

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class GitHubDeviceFlow(
    private val clientID: String = CLIENT_ID,
    private val http: Http = UrlConnectionHttp(readTimeoutMs = 30_000),
    private val web: String = "https://github.com",
    private val api: String = "https://api.github.com",
) {

    /**
     * `interval` and `expiresIn` are in seconds. The default `wait` delays `interval * 1000` ms,
     * and `token` sums intervals against `expiresIn`.
     */
    data class Code(val deviceCode: String, val userCode: String, val verificationUri: String, val interval: Int, val expiresIn: Int)

    sealed class Failure(message: String) : Exception(message) {
        class Denied : Failure("denied")
        class Expired : Failure("expired")
        class Refused(val reason: String) : Failure(reason)
    }

    data class User(val id: Long, val login: String, val name: String = "", val email: String = "") {
        val author: GitSignature
            get() {
                val resolvedName = name.trim().ifEmpty { login }
                val resolvedEmail = email.trim().ifEmpty { "$id+$login@users.noreply.github.com" }
                return GitSignature(resolvedName, resolvedEmail)
            }
    }

    class SignedIn(val account: GitAccount, val token: String) {
        /**
         * Masks the token so logging a SignedIn never prints it.
         */
        override fun toString(): String = "SignedIn(${account.name}, token: •••)"
    }

    suspend fun start(): Code {
        val json = post(
            "$web/login/device/code",
            mapOf("client_id" to clientID, "scope" to SCOPE),
        )
        val deviceCode = json.string("device_code")
        val userCode = json.string("user_code")
        val verificationUri = json.string("verification_uri")
        // Any one missing field rejects the whole response, reporting the server's `error` or
        // "invalid_response".
        if (deviceCode == null || userCode == null || verificationUri == null) {
            throw Failure.Refused(json.string("error") ?: "invalid_response")
        }
        return Code(
            deviceCode,
            userCode,
            verificationUri,
            json.int("interval") ?: 5,
            json.int("expires_in") ?: 900,
        )
    }

    /**
     * Polls until success or a terminal error. `wait` can be replaced to run without real delays.
     */
    suspend fun token(code: Code, wait: suspend (Int) -> Unit = { delay(it * 1_000L) }): String {
        var interval = code.interval
        var elapsed = 0
        while (true) {
            // Expiry is judged by the sum of intervals waited, not wall-clock time. With interval
            // 5 and expiresIn 900 the server is polled at most 180 times, fewer after slow_down.
            if (elapsed >= code.expiresIn) throw Failure.Expired()
            wait(interval)
            elapsed += interval
            val json = post(
                "$web/login/oauth/access_token",
                mapOf(
                    "client_id" to clientID,
                    "device_code" to code.deviceCode,
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                ),
            )
            val accessToken = json.string("access_token")
            if (accessToken != null) return accessToken
            val error = json.string("error") ?: throw Failure.Refused("invalid_response")
            when (error) {
                "authorization_pending" -> {}
                "slow_down" -> json.int("interval")?.let { interval = it } ?: run { interval += 5 }
                "access_denied" -> throw Failure.Denied()
                "expired_token" -> throw Failure.Expired()
                else -> throw Failure.Refused(error)
            }
        }
    }

    suspend fun user(token: String): User {
        val response = http.send(
            "GET",
            "$api/user",
            mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/vnd.github+json",
                "User-Agent" to USER_AGENT,
            ),
            null,
        )
        // Only a 2xx status is accepted. Any other status becomes a Refused failure named like
        // "http_401", without reading the body.
        if (response.status !in 200..299) {
            throw Failure.Refused("http_${response.status}")
        }
        val json = jsonObjectOf(response.body)
        val login = json?.string("login")?.takeIf { it.isNotEmpty() }
        // A string-typed id is rejected; only a numeric one is accepted.
        val id = (json?.get("id") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        if (json == null || login == null || id == null) {
            throw Failure.Refused("invalid_response")
        }
        return User(id, login, name = json.string("name") ?: "", email = json.string("email") ?: "")
    }

    suspend fun signIn(
        code: Code,
        existing: List<GitAccount> = emptyList(),
        wait: suspend (Int) -> Unit = { delay(it * 1_000L) },
    ): SignedIn {
        val token = token(code, wait)
        // A failed profile lookup is not fatal. It yields a generic GitHub account, while
        // cancellation is rethrown so the coroutine still stops.
        val user = try {
            user(token)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        return SignedIn(account(user, existing), token)
    }

    private suspend fun post(url: String, form: Map<String, String>): JsonObject {
        // Keys are sorted for a stable body, and only values are URL-encoded.
        val body = form.entries.sortedBy { it.key }.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
        val response = http.send(
            "POST",
            url,
            mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/x-www-form-urlencoded",
            ),
            body.toByteArray(),
        )
        // Status is not checked here, so a JSON error body with a 4xx status still reaches the
        // caller. That is how `token` reads "authorization_pending". Only a non-JSON body fails.
        return jsonObjectOf(response.body) ?: throw Failure.Refused("http_${response.status}")
    }

    companion object {
        // An empty client id disables the device flow.
        const val CLIENT_ID = "YOUR_GITHUB_CLIENT_ID"
        const val SCOPE = "repo"
        const val USER_AGENT = "Bradania-for-LaTeX"

        val isAvailable: Boolean get() = CLIENT_ID.isNotEmpty()

        fun account(user: User?, existing: List<GitAccount> = emptyList()): GitAccount {
            // With no user, a blank GitHub account is created and still pairs with the token.
            if (user == null) return GitAccount.create(GitHost.GITHUB)
            val name = "@${user.login}"
            val author = user.author
            // Reuses the id of a saved GitHub account with the same "@login" on the same server,
            // so signing in again keeps that id. Otherwise a fresh random name is used.
            val id = existing.firstOrNull { it.gitHost == GitHost.GITHUB && it.server == GitHost.GITHUB.server && it.name == name }?.id
                ?: ProjectConfig.randomName()
            return GitAccount.create(GitHost.GITHUB, name = name, authorName = author.name, authorEmail = author.email, id = id)
        }
    }
}
