package com.bradania.latex.core

/**
 * The ids are the stored values; changing one sends saved choices back to SYSTEM.
 */
enum class Appearance(val id: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /** Unknown or missing stored values fall back to [SYSTEM]. */
        fun stored(value: String?): Appearance =
            entries.firstOrNull { it.id == value } ?: SYSTEM
    }
}
