package com.bradania.latex.core

/** Durable preference storage, kept as a small interface so it can be faked in tests. */
interface SettingsStore {
    /**
     * Null when the key has never been stored.
     */
    fun string(key: String): String?

    fun putString(key: String, value: String?)
}
