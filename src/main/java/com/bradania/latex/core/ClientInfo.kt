package com.bradania.latex.core

/**
 * How the app identifies itself: the OS it runs on, its version and its build,
 * combined into one header value (`latex-{os}/{version} ({build})`).
 */
data class ClientInfo(val os: String, val version: String, val build: String) {

    /** The full header value. */
    val header: String get() = "latex-$os/$version ($build)"

    /**
     * The mac check must come first, because "darwin" also contains "win". Any unrecognized name
     * maps to "linux".
     */
    companion object {
        /** Reduces an OS name (e.g. "Mac OS X", "Windows 11") to "macos", "windows" or "linux". */
        fun desktopOs(osName: String): String = when {
            "mac" in osName.lowercase() || "darwin" in osName.lowercase() -> "macos"
            "win" in osName.lowercase() -> "windows"
            else -> "linux"
        }
    }
}
