package com.bradania.latex.ui

class Licence(val name: String, val text: String) {
    companion object {
        /** Reads each of [files] with [read] and joins them with a dashed rule; null as soon as one can't be read. */
        fun of(name: String, files: List<String>, read: (String) -> String?): Licence? {
            // The return inside map leaves of itself, so one unreadable file yields no licence
            // rather than a gap.
            val parts = files.map { read(it) ?: return null }
            return Licence(name, parts.joinToString("\n\n${"—".repeat(40)}\n\n"))
        }

        /** Bundled resource via the class loader, or the system one; null if it isn't there. */
        fun classPath(path: String): String? =
            (Licence::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
                .getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
    }
}
