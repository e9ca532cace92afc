package com.bradania.family

/**
 * The platforms a download can be for, each with its path.
 */
enum class FamilyDownloadSystem(val path: String) {
    /**
     * Paths are separate strings, so renaming a constant leaves its path unchanged.
     */
    WINDOWS("windows"),
    MAC("mac"),
    LINUX("linux"),
    ANDROID("android"),
}
