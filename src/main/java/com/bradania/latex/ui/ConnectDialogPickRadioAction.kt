/*
 * Does the same write as ConnectDialogPickAction, storing its id triple in picked, so either
 * callback leaves the same selection.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import kotlin.Triple

internal class ConnectDialogPickRadioAction(
    private val id: Triple<String, String, String>,
    private val picked: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        picked.value = id
    }
}
