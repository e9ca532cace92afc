package com.bradania.latex.core

/** Knows which help pages exist, and which of them this copy gets. */
object HelpContent {
    /** Which rows a copy offers. */
    data class Offered(
        val platform: Platform,
        val ai: Boolean,
        val coedit: Boolean,
        val compileAccount: Boolean = false,
        val mathModel: Boolean,
    )

    enum class Platform(val id: String) {
        IOS("ios"),
        ANDROID("android"),
        PC("pc"),
    }

    /** The guide page and fragment behind each guide card id. */
    private val GUIDE_PAGES = mapOf(
        "start" to ("projects" to "new"),
        "write" to ("editor" to null),
        "compile" to ("errors" to null),
        "sync" to ("pdf-synctex" to null),
        "proofread" to ("proofreading" to null),
        "math" to ("formulas" to null),
        "cite" to ("cite-from-bradania" to null),
        "history" to ("version-history" to null),
        "git" to ("git-sync" to null),
        "coedit" to ("co-editing" to null),
        "ai" to ("ai-fix" to null),
        "computer" to ("own-computer" to null),
    )

    /** The guide cards a copy offers, in order. */
    fun guide(offered: Offered): List<String> = buildList {
        add("start")
        add("write")
        add("compile")
        add("sync")
        // Proofreading is offered only on iOS.
        if (offered.platform == Platform.IOS) add("proofread")
        add("math")
        add("cite")
        add("history")
        add("git")
        if (offered.coedit) add("coedit")
        // The computer card appears only with AI, right after it.
        if (offered.ai) { add("ai"); add("computer") }
    }

    /** The FAQ cards a copy offers, in order. */
    fun faq(offered: Offered): List<String> = buildList {
        add("server"); add("subscription"); add("cjk")
        add("bradania"); add("devices"); add("import")
        if (offered.ai) add("ai")
        add("git")
        if (offered.coedit) add("coedit")
        if (offered.compileAccount) add("signIn")
        add("math")
        if (offered.ai) add("computer")
    }

    /** The troubleshooting cards a copy offers. */
    fun troubles(offered: Offered): List<String> = buildList {
        add("timeout"); add("missing"); add("engine"); add("network"); add("code")
        if (offered.mathModel) add("model")
        add("git")
        if (offered.coedit) add("coedit")
        add("view")
    }

    /**
     * The page and fragment one "kind.shortcutId" target names, or
     * null for anything the apps would not open.
     */
    fun place(row: String): Pair<String, String?>? {
        // Only the first dot splits, so "faq.a.b" has id "a.b"; a row without a dot gives null.
        val parts = row.split(".", limit = 2)
        if (parts.size != 2) return null
        val (kind, id) = parts
        // Guide ids missing from GUIDE_PAGES give null. FAQ and trouble ids pass through
        // unchecked, with signIn becoming the sign-in fragment.
        return when (kind) {
            "guide" -> GUIDE_PAGES[id]
            "faq" -> "faq" to if (id == "signIn") "sign-in" else id
            "trouble" -> "troubleshooting" to id
            else -> null
        }
    }
}
