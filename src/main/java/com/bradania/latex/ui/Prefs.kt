package com.bradania.latex.ui

import com.bradania.latex.core.SettingsStore

/** Persistent preferences, with typed accessors on top of [SettingsStore]'s strings. */
interface Prefs : SettingsStore {
    /** Reads a boolean preference.
     *
     *  @param key Setting key
     *  @param default Value when missing or not a boolean
     *  @return Whether the setting is enabled
     */
    fun bool(key: String, default: Boolean): Boolean = string(key)?.toBooleanStrictOrNull() ?: default

    /** Stores a boolean preference.
     *
     *  @param key Setting key
     *  @param value New value
     */
    fun putBool(key: String, value: Boolean) = putString(key, value.toString())
    /** Reads a newline-separated list, skipping empty entries.
     *
     *  @param key Setting key
     *  @return List
     */
    fun list(key: String): List<String> =
        string(key)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
    /** Stores a list as newline-separated text.
     *
     *  @param key Setting key
     *  @param value New value
     */
    fun putList(key: String, value: List<String>) = putString(key, value.joinToString("\n"))
}
