package com.bradania.latex.ui

import com.bradania.latex.core.ComputerHost

/** Lets a computer connect to this device: [open] starts listening, [close] stops it. */
interface ComputerDoor {
    /**
     * Returned by open, with the address and port it is listening on.
     */
    class Listening(val address: String, val port: Int)

    /** This device's name as a computer sees it. */
    val computerName: String

    /** This device's service name while the door is open. */
    val serviceName: String

    /** Start listening for computers under [host] on [port]. */
    fun open(host: ComputerHost, port: Int): Listening

    fun close()
}
