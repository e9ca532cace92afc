package com.bradania.latex.ui

/** Show the host's digits. */
class ComputerHostShowDigits(private val receiver: ComputerHostModel) : () -> Unit {
    /**
     * Works wherever a () -> Unit callback fits; it only calls showDigits.
     */
    override fun invoke() = receiver.showDigits()
}
