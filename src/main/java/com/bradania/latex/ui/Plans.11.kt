/*
 * Renders the account card, showing sign-in status and a delete-account entry point when signed
 * in, or a sign-in button when signed out. Deleting goes through a confirmation dialog driven by
 * three pieces of local state: whether the dialog is open, whether this screen's deletion request
 * is running, and the last failure message. The dialog is opened through openDeleteWarning, which
 * clears stale state first.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewModelScope

@Composable
fun AccountSection(
    model: AppModel,
) {
    val texts = localTexts.current
    // Deletion is launched in the view model's scope, so it keeps running if this composable
    // leaves the composition.
    val scope = model.vm.viewModelScope
    val account = model.account
    val warningShown = remember { mutableStateOf(false) }
    val deletionInProgress = remember { mutableStateOf(false) }
    // Null means there is no failure to show. The text is rendered in the card, outside the
    // dialog, so it stays visible after the dialog closes.
    val localDeletionFailure = remember { mutableStateOf<String?>(null) }
    val openDeleteWarning =
        remember(localDeletionFailure, deletionInProgress, warningShown, model.account) {
            {
                // Clears every leftover flag from an earlier attempt, including the account's own
                // deletion phase, before the dialog appears, so a previous failure or progress
                // state does not carry into the new dialog.
                localDeletionFailure.value = null
                deletionInProgress.value = false
                model.account.clearDeletionPhaseState()
                warningShown.value = true
            }
        }

    SectionCard(title = texts.account) {
        if (model.account.isSignedIn) {
            // An empty or whitespace-only email falls back to the generic signed-in label.
            Text("• ${model.account.signedInEmail.ifBlank { texts.signedIn }}")
            SettingRow(texts.backupAutomatic, texts.backupAutomaticBody, checked = true)
            SettingRow(texts.conversionReminders, texts.conversionRemindersBody, checked = true)
            // While the account reports a pending deletion, a progress note replaces the button,
            // so a second deletion cannot be started from here.
            if (model.account.accountDeletionPending) {
                Text(
                    texts.accountDeletionProgress,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                TextButton(
                    openDeleteWarning,
                    enabled = !deletionInProgress.value,
                ) {
                    Text(texts.deleteAccount)
                }
            }
            localDeletionFailure.value?.let { failure ->
                Text(
                    failure,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        } else {
            Text("• ${texts.signedOut}")
            TextButton(model::openSignIn) {
                Text(texts.signIn)
            }
        }
    }

    // The dialog exists only while warningShown is true, and setting it to false removes it from
    // the composition.
    if (warningShown.value) {
        AlertDialog(
            onDismissRequest = {
                if (!deletionInProgress.value && !model.account.accountDeletionRequestInFlight) {
                    // Outside taps and back presses close the dialog only when neither this
                    // screen's request nor the account's own request is in flight.
                    warningShown.value = false
                }
            },
            title = { Text(texts.deleteAccountTitle) },
            text = {
                Text(
                    texts.deleteAccountBody,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = {
                // Runs the deletion; the dialog closes once the request has finished either way.
                val confirmAccountDeletion: () -> Unit =
                    remember(scope, texts, account) {
                        {
                            // This flag disables both dialog buttons and the card's delete button
                            // until the completion lambda clears it.
                            deletionInProgress.value = true
                            localDeletionFailure.value = null
                            // The error lambda stores the exception message, or the generic
                            // failure text when the message is null. The next lambda clears the
                            // progress flag and hides the dialog, and the trailing block performs
                            // the deletion.
                            launchAction(
                                scope,
                                { error -> localDeletionFailure.value = error.message ?: texts.deleteAccountFailed },
                                {
                                    deletionInProgress.value = false
                                    warningShown.value = false
                                },
                            ) { account.deleteAccount() }
                        }
                    }
                TextButton(
                    onClick = confirmAccountDeletion,
                    enabled = !deletionInProgress.value,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text(texts.deleteAccount)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { warningShown.value = false },
                    enabled = !deletionInProgress.value,
                ) {
                    Text(texts.cancel)
                }
            },
        )
    }
}
