package com.bradania.latex.core

/** Durable storage for a [BradaniaSession]. */
interface SessionStore {
    /**
     * Null when no session has been saved.
     */
    fun load(): BradaniaSession?
    fun save(session: BradaniaSession?)
}
