package com.bradania.latex.core.coedit

import com.bradania.latex.core.BuildFiles
import com.bradania.latex.core.utf8OrNull
import java.text.Normalizer

/**
 * Path rules for co-editing: which files count as text, how spellings are
 * compared, and how colliding paths are given distinct targets.
 */
object CoeditPaths {
    /** How a project path is treated; [wire] is its name on the wire. */
    enum class Role(val wire: String) {
        TEXT("text"),
        BLOB("blob"),
        IGNORED("ignored"),
    }

    /** Extensions (lowercase, without the dot) of files treated as text. */
    val textExtensions =
        setOf("tex", "bib", "sty", "cls", "bst", "txt", "md", "ltx", "dtx", "ins", "cfg", "def", "bbx", "cbx")

    /** Largest file, in bytes, still treated as text. */
    const val MAX_TEXT = 4 * 1024 * 1024

    /** Orders strings by Unicode code point, shorter first on a common prefix. */
    private val byCodePoints: Comparator<String> =
        Comparator { a, b ->
            val ca = a.codePoints().toArray()
            val cb = b.codePoints().toArray()
            val n = minOf(ca.size, cb.size)
            // Code points, not UTF-16 units: String.compareTo would put characters above U+FFFF
            // before U+E000 to U+FFFF.
            for (i in 0 until n) if (ca[i] != cb[i]) return@Comparator ca[i].compareTo(cb[i])
            ca.size.compareTo(cb.size)
        }

    /**
     * Role from the path alone: empty paths, hidden segments and build files
     * are ignored, known text extensions are text, everything else is a blob.
     */
    fun role(path: String): Role {
        // Empty segments are dropped; "" or "/" leaves no name and is ignored.
        val parts = path.split('/').filter { it.isNotEmpty() }
        val name = parts.lastOrNull() ?: return Role.IGNORED
        // Also matches "." and "..".
        if (parts.any { it.startsWith(".") }) return Role.IGNORED
        val lower = name.lowercase()
        if (BuildFiles.matches(lower)) return Role.IGNORED
        return if (lower.substringAfterLast('.', "") in textExtensions) Role.TEXT else Role.BLOB
    }

    /**
     * Role once the content is known: a text path stays text only if its data
     * is at most [MAX_TEXT] bytes and valid UTF-8, otherwise it is a blob.
     */
    fun role(
        path: String,
        data: ByteArray,
    ): Role {
        val role = role(path)
        if (role != Role.TEXT) return role
        // Size is checked first, so oversized data never reaches utf8OrNull.
        return if (data.size > MAX_TEXT || utf8OrNull(data) == null) Role.BLOB else Role.TEXT
    }

    /** The NFC form of [path], so differently composed spellings compare equal. */
    fun identity(path: String): String = Normalizer.normalize(path, Normalizer.Form.NFC)

    /** Case-insensitive key of [path]: NFC, lowercased, then NFC again. */
    fun folded(path: String): String = identity(identity(path).lowercase())

    /**
     * Maps each snapshot path (`first`) to a target path (`second`). Within a
     * group of targets with the same [folded] key, the smallest snapshot path
     * keeps its target and the others get the smallest free ` (2)`, ` (3)`, ...
     */
    fun resolve(files: List<Pair<String, String>>): Map<String, String> {
        // Every requested target is seeded, so an alias never takes a path another file asked for.
        val used = files.mapTo(mutableSetOf()) { folded(it.second) }
        val result = LinkedHashMap<String, String>()
        files.groupBy { folded(it.second) }.forEach { (_, group) ->
            val (snapshot, target) = group.minBy { it.first }
            // The keeper is chosen in String order, as in the sortedBy below, so that pass drops
            // exactly this entry.
            result[snapshot] = target
            used += folded(target)
        }
        val duplicates =
            files.groupBy { folded(it.second) }
                .entries
                .sortedWith { a, b -> byCodePoints.compare(a.key, b.key) }
        for ((_, group) in duplicates) {
            for ((snapshot, target) in group.sortedBy { it.first }.drop(1)) {
                var n = 2
                var alias = numbered(target, n)
                // If "A (2).tex" is already a target, "a.tex" gets "a (3).tex".
                while (folded(alias) in used) alias = numbered(target, ++n)
                result[snapshot] = alias
                used += folded(alias)
            }
        }
        return result
    }

    /** Inserts ` (n)` before the extension of the file name, or appends it. */
    internal fun numbered(
        path: String,
        n: Int,
    ): String {
        val nameStart = path.lastIndexOf('/') + 1
        val dot = path.lastIndexOf('.')
        // dot > nameStart skips a leading dot and dots in folders: ".cfg" gives ".cfg (2)", "a.b/c"
        // gives "a.b/c (2)".
        return if (dot > nameStart) {
            path.substring(0, dot) + " ($n)" + path.substring(dot)
        } else {
            "$path ($n)"
        }
    }
}
