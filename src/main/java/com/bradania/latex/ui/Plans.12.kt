package com.bradania.latex.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts

// Close button of the signed-out notice, plus small callbacks that write text into a state holder.
@Composable
private fun signedOutNoticeBody(
    model: AppModel,
    texts: Texts,
) {
    // Close only calls dismissSignedOutNotice; this body keeps no state, so hiding the notice
    // rests on that call.
    TextButton(onClick = { model.account.dismissSignedOutNotice() }) { Text(texts.close) }
}

private fun signInDialogSetState3(
    edited: MutableState<String>,
    value: String,
) {
    // Writing a Compose MutableState makes its readers recompose; the text is stored unchanged,
    // including an empty string.
    edited.value = value
}

internal fun signInDialogSetState6(
    edited: MutableState<String>,
    value: String,
) {
    edited.value = value
}

internal fun signInDialogSetState9(
    edited: MutableState<String>,
    value: String,
) {
    edited.value = value
}

private fun signInDialogSetState15(
    edited: MutableState<String>,
    value: String,
) {
    edited.value = value
}

private fun plansDialogSetState2(
    edited: MutableState<String>,
    value: String,
) {
    edited.value = value
}

private fun plansDialogSetState5(
    edited: MutableState<String>,
    value: String,
) {
    edited.value = value
}

internal fun accountSectionSetState14(
    edited: MutableState<String>,
    value: String,
) {
    edited.value = value
}
