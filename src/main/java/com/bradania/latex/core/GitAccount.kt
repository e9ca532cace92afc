package com.bradania.latex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A saved connection to a git host.
 *
 * The account's token is not part of it; it is stored separately, keyed by [secretName].
 *
 * [authorName]/[authorEmail] are optional: when either is blank, [GitSignature.FALLBACK]
 * applies. [username] is used only when the host ([GitHost.username]) pins none.
 */
@Serializable
data class GitAccount(
    val id: String, val host: String, val server: String, val name: String,
    val username: String = "", val authorName: String = "", val authorEmail: String = "",
) {
    /**
     * A host string that GitHost does not know becomes OTHER instead of failing. Entries read
     * through entry() never get here, because it drops unknown hosts.
     */
    val gitHost: GitHost get() = GitHost.ofWire(host) ?: GitHost.OTHER

    /** The secret store key for this account's token. */
    val secretName: String get() = "git.$id"

    /** Commit identity, falling back to [GitSignature.FALLBACK] when unconfigured. */
    val signature: GitSignature
        get() = authorName.trim().takeIf { it.isNotEmpty() }
            ?.let { n -> authorEmail.trim().takeIf { it.isNotEmpty() }?.let { e -> GitSignature(n, e) } }
            ?: GitSignature.FALLBACK

    /**
     * The credentials to hand to a [GitBackend] verb. Generic hosts take [username]
     * verbatim; platforms pin their own ([gitHost]).username.
     */
    fun auth(token: String): GitAuth = GitAuth(username = gitHost.username ?: username, token = token)

    companion object {
        /** Settings key under which the whole account list is held as JSON. */
        const val SETTINGS_KEY = "git.accounts"

        /**
         * A fresh account for a platform. A null [server] falls back to the platform's
         * canonical one ([GitHost.server]); an empty [name] to the host's display name,
         * else the server.
         */
        fun create(
            host: GitHost, server: String? = null, name: String = "", username: String = "",
            authorName: String = "", authorEmail: String = "", id: String = ProjectConfig.randomName(),
        ): GitAccount {
            // Lowercased so that matching, which lowercases the remote's server too, ignores case:
            // "Code.Example.org" is stored as "code.example.org". With no server given and none
            // set by the host, this is empty.
            val resolvedServer = (server ?: host.server.orEmpty()).lowercase()
            // The name fallback uses the lowercased server, not the caller's spelling.
            return GitAccount(
                id = id, host = host.wire, server = resolvedServer,
                name = name.ifEmpty { host.displayName ?: resolvedServer }, username = username,
                authorName = authorName, authorEmail = authorEmail,
            )
        }

        /**
         * The account a project should work with: its pinned one, else the first whose
         * server matches the remote.
         */
        fun matching(server: String, preferred: String?, accounts: List<GitAccount>): GitAccount? =
            accounts.firstOrNull { it.id == preferred }
                ?: accounts.firstOrNull { it.server == server.lowercase() }

        /** The account list from its JSON text, empty when absent or malformed. */
        fun decode(text: String?): List<GitAccount> =
            text?.let {
                (runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull())
                    ?.mapNotNull { element -> entry(element) }
            }.orEmpty()

        /**
         * One entry of the list: a missing identity or an unknown host skips the *entry*,
         * not the whole list.
         */
        internal fun entry(value: JsonElement): GitAccount? {
            /** Absent counts as an empty field; present-but-not-a-string is corruption. */
            fun JsonObject.optional(key: String): String? =
                if (key !in this) "" else string(key)

            // A required field that is missing or not a string drops only this entry, and decode
            // keeps the rest of the list.
            val obj = value as? JsonObject ?: return null
            val id = obj.string("id") ?: return null
            val host = obj.string("host") ?: return null
            if (GitHost.ofWire(host) == null) return null
            val server = obj.string("server") ?: return null
            val name = obj.string("name") ?: return null
            // Null here means the key is present but not a string, which drops the entry. An
            // absent key reads as "".
            val username = obj.optional("username") ?: return null
            val authorName = obj.optional("authorName") ?: return null
            val authorEmail = obj.optional("authorEmail") ?: return null
            return GitAccount(id, host, server, name, username, authorName, authorEmail)
        }

        // A field left out of this text reads back through entry as "" if it is optional, and
        // drops the entry if it is required.
        fun encode(accounts: List<GitAccount>): String =
            tolerantJson.encodeToString(ListSerializer(serializer()), accounts)
    }
}
