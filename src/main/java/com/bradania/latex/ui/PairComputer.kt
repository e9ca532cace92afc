package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

import com.bradania.latex.core.ComputerLink

/** Pair the computer [name] using the code the user entered. */
suspend fun pairComputer(link: ComputerLink, name: String, code: MutableState<String>) {
    // The code is read once here, so later edits to the state are not seen.
    link.pair(name, code.value)
}
