/*
 * A closed set of failures thrown as exceptions; each case has a fixed message, except Job, whose
 * message is its code.
 */
package com.bradania.latex.core

sealed class ComputerError(message: String) : Exception(message) {
    data object NotPaired : ComputerError("not paired")
    data object Refused : ComputerError("refused")
    data object Unreachable : ComputerError("unreachable")
    data object WindowClosed : ComputerError("window closed")
    class Job(val code: String) : ComputerError(code)

    data object CodeRejected : ComputerError("code rejected")
}
