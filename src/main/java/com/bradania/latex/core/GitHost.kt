package com.bradania.latex.core

/** Where a project is hosted, persisted as [wire]; an unknown host is [OTHER]. */
enum class GitHost(val wire: String) {
    OVERLEAF("overleaf"),
    GITHUB("github"),
    GITLAB("gitlab"),
    OTHER("other");
    companion object {
        fun of(server: String): GitHost = entries.firstOrNull { it.server == server.lowercase() } ?: OTHER
        fun ofWire(wire: String): GitHost? = entries.firstOrNull { it.wire == wire }
    }
    /** The host of this service; OTHER has none of its own. */
    val server: String?
        get() = when (this) {
            OVERLEAF -> "git.overleaf.com"
            GITHUB -> "github.com"
            GITLAB -> "gitlab.com"
            OTHER -> null
        }
    /** The HTTPS username these services expect; OTHER has none of its own. */
    val username: String?
        get() = when (this) {
            OVERLEAF -> "git"
            GITHUB -> "x-access-token"
            GITLAB -> "oauth2"
            OTHER -> null
        }
    /** A fixed service name; OTHER has none of its own. */
    val displayName: String?
        get() = when (this) {
            OVERLEAF -> "Overleaf"
            GITHUB -> "GitHub"
            GITLAB -> "GitLab"
            OTHER -> null
        }
    /** Where a token for this service is obtained. */
    val tokenPage: String?
        get() = when (this) {
            OVERLEAF -> "https://www.overleaf.com/user/settings"
            GITHUB -> "https://github.com/settings/personal-access-tokens/new"
            GITLAB -> "https://gitlab.com/-/user_settings/personal_access_tokens"
            OTHER -> null
        }
}
