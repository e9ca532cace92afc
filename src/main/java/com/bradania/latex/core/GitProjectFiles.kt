package com.bradania.latex.core

import java.io.File

/** The on-disk convention shared by every backend.
 *
 *  `.bradania-latex.json` and the `.bradania-latex/` directory hold each device's own settings
 *  and notes, so they are kept out of git through ignore rules. */
internal object GitProjectFiles {

    const val ACCOUNT_KEY = "bradania.account"
    const val GITIGNORE_ASKED_KEY = "bradania.gitignoreAsked"

    /** Paths are project-relative and `/`-separated. */
    fun isDeviceLocal(path: String): Boolean =
        path == ".bradania-latex.json" || path.startsWith(".bradania-latex/")

    val IGNORE_RULES = listOf("/.bradania-latex.json", "/.bradania-latex/")

    private const val HEADER = "# Bradania for LaTeX: each device's own settings and notes"

    /** Adds the missing ignore rules to the repository's `info/exclude`. */
    fun excludeDeviceFiles(gitDirectory: File) {
        val exclude = gitDirectory.resolve("info/exclude")
        val updated = adding(if (exclude.isFile) exclude.readText() else "") ?: return
        exclude.parentFile.mkdirs()
        writeWhole(exclude, updated)
    }

    /** `current` read as UTF-8 with the missing rules added, or null when nothing needs adding. */
    fun gitignoreAdding(current: ByteArray?): String? =
        adding(current?.toString(Charsets.UTF_8) ?: "")

    /** The rules `text` needs added, when it is missing any; already-present rules are
     *  recognized even written without the leading slash or the trailing directory slash. */
    internal fun adding(text: String): String? {
        val present = text.lines().map { it.trim() }.toSet()
        val missing = IGNORE_RULES.filter { rule ->
            val variants = listOf(rule, rule.drop(1), rule.dropLast(1), rule.drop(1).dropLast(1))
            variants.none { it in present }
        }
        if (missing.isEmpty()) return null
        val leading = if (text.isEmpty() || text.endsWith("\n")) text else "$text\n"
        return "$leading$HEADER\n${missing.joinToString("\n")}\n"
    }

    /** One line naming the paths when it fits in 72 code points, a file count otherwise. */
    fun message(changes: List<GitChange>): String {
        val verb = when (changes.map { it.kind }.toSet()) {
            setOf(GitChange.Kind.ADDED) -> "Add"
            setOf(GitChange.Kind.DELETED) -> "Delete"
            else -> "Update"
        }
        val paths = changes.map { it.path }.sorted()
        if (paths.isEmpty()) return verb
        if (paths.size <= 3) {
            val list = if (paths.size == 1) paths[0]
                else paths.dropLast(1).joinToString(", ") + " and " + paths.last()
            val message = "$verb $list"
            if (message.codePointCount(0, message.length) <= 72) return message
        }
        return if (paths.size == 1) "$verb 1 file" else "$verb ${paths.size} files"
    }

    /** The merge message in the form git itself writes. */
    fun mergeMessage(branch: String) = "Merge remote-tracking branch 'origin/$branch'"
}
