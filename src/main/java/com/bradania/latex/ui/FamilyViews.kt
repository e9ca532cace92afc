/*
 * Lets a user enter a family code, lets a parent issue one, and shows a notice when Google Play
 * refused the plan, all through model.family. Each action runs in a composition-scoped coroutine
 * via launchAction, which gets an onError handler and an onDone handler. A busy or issuing flag
 * turns on before launch, and onDone is the only place it is turned off. Short-lived UI state such
 * as busy, outcome, error and copied is held with remember. The issued code, refusal flag and
 * issuing permission are read from the family model on every recomposition.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Dialog for entering a family code; shows the outcome of the check. */
@Composable
fun FamilyCodeDialog(model: AppModel, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A null outcome means no check result is on screen. It is cleared on every edit and on every
    // new submit.
    var outcome by remember { mutableStateOf<FamilyModel.CodeOutcome?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // This is recomputed on each recomposition. Once it is true, the field is disabled, the
    // confirm button becomes Done and Cancel is hidden, so the code can no longer change.
    val accepted = outcome == FamilyModel.CodeOutcome.ACCEPTED

    fun submit() {
        // Both the keyboard Done action and the confirm button call this method, but only the
        // button has its own enabled check. This guard therefore stops a second concurrent
        // enterCode from the keyboard and skips whitespace-only input such as "   ".
        if (busy || code.isBlank()) return
        // Busy is set before launching so that a fast second Done press sees it.
        busy = true
        // The previous result and error are cleared so that a stale message never sits beside the
        // new attempt.
        outcome = null
        error = null
        // The false argument here differs from the true passed by FamilyCodeSection when issuing a
        // code.
        scope.launchAction(
            onError = { error = texts.describeFamily(it, false) },
            onDone = { busy = false },
        ) { outcome = model.family.enterCode(code) }
    }

    // Only onDismissRequest (back press or tapping outside) goes through this busy check. The Done
    // button and the Cancel button call onDismiss directly.
    fun close() {
        if (!busy) onDismiss()
    }

    AlertDialog(
        onDismissRequest = { close() },
        title = { Text(texts.familyCodeTitle) },
        text = {
            Column(
                modifier = Modifier.widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(texts.familyCodeBody, style = MaterialTheme.typography.bodyMedium)

                // Any edit also clears outcome and error, so a result never appears next to
                // different text from the one that was checked.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        // Input is capped at 24 characters.
                        code = it.take(24)
                        outcome = null
                        error = null
                    },
                    label = { Text(texts.familyCodeField) },
                    placeholder = { Text("XXXX-XXXX") },
                    singleLine = true,
                    enabled = !busy && !accepted,
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Every outcome other than ACCEPTED is shown in the error colour without extra
                // weight.
                outcome?.let { result ->
                    Text(
                        texts.codeOutcome(result),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (accepted) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        fontWeight = if (accepted) FontWeight.SemiBold else null,
                    )
                }

                ProblemText(error)
            }
        },
        confirmButton = {
            if (accepted) {
                // After acceptance no further check is possible, so this button only closes the
                // dialog.
                Button(onClick = onDismiss) { Text(texts.done) }
            } else {
                // The enabled state matches the guard in submit, so a blank or in-flight code
                // cannot be sent from the button.
                Button(onClick = { submit() }, enabled = !busy && code.isNotBlank()) {
                    BusyLabel(busy, texts.familyCodeCheck)
                }
            }
        },
        dismissButton = {
            if (!accepted) {
                // Cancel is hidden after acceptance, which leaves Done as the only way out besides
                // dismissing.
                TextButton(onClick = onDismiss, enabled = !busy) { Text(texts.cancel) }
            }
        },
    )
}

/** Notice shown while the family model reports that Google Play refused the plan, until dismissed. */
@Composable
fun FamilyRefusedNotice(model: AppModel) {
    val texts = LocalTexts.current
    // Nothing is rendered while the flag is false. While it stays true, the dialog is shown again
    // on every composition until dismissPlayRefused is called.
    if (!model.family.playRefused) return
    NoticeDialog(
        title = texts.notice,
        message = texts.familyPlayRefused,
        onDismiss = model.family::dismissPlayRefused,
    )
}

/** Lets a parent issue a family code, shows it with its expiry and offers to copy it. */
@Composable
fun FamilyCodeSection(model: AppModel) {
    val texts = LocalTexts.current
    val family = model.family
    // Because of this early return, the remembered state below leaves the composition whenever
    // canIssueCode is false. If the permission is lost and then regained, issuing, copied and
    // error start fresh.
    if (!family.canIssueCode) return

    val scope = rememberCoroutineScope()
    var issuing by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is read from the family model rather than from local state, so any code the model
    // already holds is shown, even one issued earlier.
    val code = family.issued

    // The method has no guard of its own; the button's enabled flag prevents overlapping calls.
    // Resetting copied makes the label say copy again for the new code.
    fun issue() {
        issuing = true
        error = null
        copied = false
        scope.launchAction(
            onError = { error = texts.describeFamily(it, true) },
            onDone = { issuing = false },
        ) { family.issueCode() }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { issue() },
            enabled = !issuing,
        ) {
            BusyLabel(issuing, texts.familyCodeIssueRow)
        }

        // The row exists only while the model holds an issued code.
        code?.let { issued ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    SelectionContainer {
                        Text(
                            issued.display,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // The expiry line appears only when expiresAt is non-null, formatted through
                    // texts.dateTime.
                    issued.expiresAt?.let { Footer(texts.familyCodeExpires(texts.dateTime(it))) }
                }
                // It copies exactly the displayed string. The copied label stays on until the next
                // issue() call resets it.
                TextButton(onClick = {
                    model.platform.copyText(issued.display)
                    copied = true
                }) { Text(if (copied) texts.copied else texts.copy) }
            }
        }

        // This footer is shown whether or not a code has been issued.
        Footer(texts.familyCodeIssueFooter)

        ProblemText(error)
    }
}
