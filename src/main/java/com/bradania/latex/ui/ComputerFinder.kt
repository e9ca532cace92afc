package com.bradania.latex.ui

/** Finds computer hosts on the local network. */
interface ComputerFinder {
    /** Start looking for computer hosts, reporting the current list of service names through [onChange]. Closing the
     *  returned token stops the search. */
    fun browse(onChange: (names: List<String>) -> Unit): AutoCloseable

    /** Turn a [browse]-discovered service name into the address to connect to. */
    suspend fun resolve(serviceName: String): String?
}
