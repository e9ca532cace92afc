package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/**
 * Two-step sign-in: enter an email, then the code sent to it. All state is owned by the caller
 * through MutableState, so only the caller decides when it resets.
 */
@Composable
private fun signInDialogContent(
    texts: Texts,
    onEmailSubmit: () -> Unit,
    onCodeSubmit: () -> Unit,
    email: MutableState<String>,
    sentTo: MutableState<String?>,
    busy: MutableState<Boolean>,
    problemMessage: MutableState<String?>,
    code: MutableState<String>,
    scope: CoroutineScope,
    model: AppModel,
    sentToEmail: String?,
) {
    Column(
        modifier = Modifier.widthIn(max = 480.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // sentTo picks the step: null means no code has been sent yet. It is read once so the step
        // shown and the resend target always match.
        val sent = sentTo.value
        if (sent == null) {
            // Step 1: ask for the e-mail address.
            Text(texts.signInHint, style = MaterialTheme.typography.bodyMedium)
            // Any edit clears problemMessage, so an error about the old address doesn't stay after
            // the user fixes it.
            OutlinedTextField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    problemMessage.value = null
                },
                label = { Text(texts.email) },
                singleLine = true,
                enabled = !busy.value,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Send,
                    ),
                keyboardActions = KeyboardActions(onSend = { onEmailSubmit() }),
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Step 2: enter the code that was just sent.
            Text(texts.codeSentTo(sent), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = code.value,
                onValueChange = { value -> onCodeTyped(onCodeSubmit, code, problemMessage, value) },
                label = { Text(texts.code) },
                singleLine = true,
                enabled = !busy.value,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { onCodeSubmit() }),
                textStyle =
                    MaterialTheme.typography.headlineSmall.copy(
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 4.sp,
                        textAlign = TextAlign.Center,
                    ),
                modifier = Modifier.fillMaxWidth(),
            )
            // Lower-emphasis actions for the two mistakes at this step:
            // wrong code (resend) or wrong address (go back), shown in
            // neutral onSurfaceVariant text.
            val neutralEscapeColors =
                ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while busy, so a second send can't start before the first one finishes.
                TextButton(
                    onClick = {
                        attemptSignIn(
                            scope,
                            busy,
                            problemMessage,
                            texts,
                            sentTo,
                        ) {
                            // Resends to the address captured as sent when the dialog was last
                            // drawn, which is the address shown in the step-2 text above.
                            model.sendSignInCode(sent, sentToEmail)
                        }
                    },
                    enabled = !busy.value,
                    colors = neutralEscapeColors,
                ) {
                    Text(texts.resendCode, style = MaterialTheme.typography.bodySmall)
                }
                // Clearing sentTo brings back step 1. The code is cleared too, so an old code
                // isn't shown after a new send. The typed email is kept so it can be edited.
                TextButton(
                    onClick = {
                        sentTo.value = null
                        code.value = ""
                        problemMessage.value = null
                    },
                    enabled = !busy.value,
                    colors = neutralEscapeColors,
                ) {
                    Text(texts.changeEmail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Placed outside the if, so an error from either step shows below whichever field is
        // visible.
        ProblemText(problemMessage.value)
    }
}
