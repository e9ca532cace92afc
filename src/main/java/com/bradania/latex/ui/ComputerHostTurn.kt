package com.bradania.latex.ui

/** Turn the computer host on or off. */
class ComputerHostTurn(private val receiver: ComputerHostModel) : (Boolean) -> Unit {
    /**
     * Passes the flag unchanged to turn, so it works wherever a (Boolean) -> Unit callback fits.
     */
    override fun invoke(on: Boolean) = receiver.turn(on)
}
