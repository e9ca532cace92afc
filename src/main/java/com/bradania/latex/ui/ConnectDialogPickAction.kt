/*
 * Click callback that stores its fixed id triple in the shared picked state, replacing any earlier
 * pick.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import kotlin.Triple

internal class ConnectDialogPickAction(
    private val id: Triple<String, String, String>,
    private val picked: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        picked.value = id
    }
}
