package com.bradania.latex.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts

// This file shows part 3 of 13 of the file's top-level declarations. The other parts hold the rest,
// so a name used here but not declared may be declared there. It holds the code-entry handler and
// the action buttons of the sign-in dialog. Members used here and declared elsewhere:
//   private fun codeInput(state: MutableState<String>): String
//   private fun pendingEmail(state: MutableState<String?>): String?
//   private fun isBusy(state: MutableState<Boolean>): Boolean
//   fun setCodeInput(state: MutableState<String>, s: String)
//   private fun setPendingEmail(state: MutableState<String?>, s: String?)

// Keeps only the first six digits of the input and calls onComplete when the code
// has just reached six digits.
private fun onCodeChange(
    onComplete: () -> Unit,
    codeState: MutableState<String>,
    messageState: MutableState<String?>,
    v: String,
) {
    // Non-digits are dropped and the rest is capped, so "12-34 5678" becomes "123456".
    val s = v.filter { it.isDigit() }.take(6)
    // Read before the write below so that onComplete fires only when the code first reaches six
    // digits. Further edits that stay at six, such as a pasted "123456x", do not fire it again.
    val wasComplete = codeInput(codeState).length == 6
    setCodeInput(codeState, s)
    // Any edit clears the value held in messageState.
    setPendingEmail(messageState, null)
    if (s.length == 6 && !wasComplete) {
        onComplete()
    }
}

@Composable
private fun SignInDialogActions(
    onSendCode: () -> Unit,
    onSignIn: () -> Unit,
    pendingState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    texts: Texts,
) {
    // One button sends the code while no email is pending and signs in afterwards. It is disabled
    // while busy, which blocks repeat submits.
    Button(onClick = { if (pendingEmail(pendingState) == null) onSendCode() else onSignIn() }, enabled = !isBusy(busyState)) {
        BusyLabel(
            busy = isBusy(busyState),
            text = if (pendingEmail(pendingState) == null) texts.sendCode else texts.signIn,
        )
    }
}

@Composable
private fun SignInDialogCancel(
    onCancel: () -> Unit,
    busyState: MutableState<Boolean>,
    texts: Texts,
) {
    // Cancel is also disabled while busy.
    TextButton(onClick = onCancel, enabled = !isBusy(busyState)) { Text(texts.cancel) }
}
