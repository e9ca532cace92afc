package com.bradania.latex.core

/** Small secrets kept at rest, by name. */
interface SecretStore {
    /**
     * Null when nothing is stored under that name.
     */
    operator fun get(name: String): String?
    fun put(name: String, value: String)
    fun remove(name: String)
}
