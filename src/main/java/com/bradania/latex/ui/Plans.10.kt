package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AccountSection(model: AppModel) {
    val texts = localTexts.current
    val scope = rememberCoroutineScope()
    val account = model.account
    val session = account.session
    val showSignIn = remember { mutableStateOf(false) }
    val showPlans = remember { mutableStateOf(false) }
    // Handled like sign-in: a dialog shown only on demand.
    val showDelete = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }

    // Ask once per session, when no entitlement is known yet. Best effort: a
    // failure keeps what is already on hand and never blocks the rest of the screen.
    LaunchedEffect(session) {
        if (session != null && account.entitlement == null) {
            runCatching { account.refresh() }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(texts.account, style = MaterialTheme.typography.titleSmall)
        if (session == null) {
            Footer(texts.accountWhy)
            Button(onClick = { showSignIn.value = true }) { Text(texts.signIn) }
        } else {
            Text(
                texts.signedInAs(session.email),
                style = MaterialTheme.typography.bodyMedium,
            )
            Footer(texts.currentPlan + ": " + planName(texts, account.plan))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = { showPlans.value = true }) { Text(texts.plans) }
                TextButton(
                    onClick = { signOut(scope, account) },
                    enabled = !busy.value,
                ) { Text(texts.signOut) }
            }
            TextButton(
                onClick = { showDelete.value = true },
                enabled = !busy.value,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) { Text(texts.deleteAccount) }
        }
        // Outside the session branch, so an error stays visible even if the session changes to
        // null.
        ProblemText(problem.value)
    }

    if (showSignIn.value) {
        SignInDialog(model = model, onDismiss = { showSignIn.value = false })
    }
    if (showPlans.value) {
        PlansDialog(model = model, onDismiss = { showPlans.value = false })
    }
    if (showDelete.value) {
        // Back press and outside taps reach onDismissRequest, which does nothing while busy.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showDelete.value = false },
            title = { Text(texts.deleteDialogTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(texts.deleteDialogBody)
                    Footer(texts.deleteDialogNote)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                    onClick = {
                        scope.launch {
                            // While this is true, the delete, cancel, account delete and sign-out
                            // buttons are disabled, and dismissing the dialog is ignored, so the
                            // request cannot be started twice or abandoned halfway.
                            busy.value = true
                            // Clears the previous error before a new attempt, so a stale message
                            // is not shown beside a fresh result.
                            problem.value = null
                            try {
                                account.deleteAccount()
                                // The dialog closes only on success; after a failure it stays open
                                // so the user can retry or cancel.
                                showDelete.value = false
                            } catch (e: Exception) {
                                // Catching Exception also catches coroutine cancellation; that
                                // must be rethrown, or leaving the screen mid-delete would be
                                // reported as a failed deletion.
                                rethrowIfCancelled(e)
                                problem.value = texts.couldNotDelete + AppModel.safeText(e.message)
                            } finally {
                                // Runs on success, failure and cancellation alike, so the buttons
                                // never stay disabled.
                                busy.value = false
                            }
                        }
                    },
                ) { Text(texts.deleteConfirm) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDelete.value = false },
                    enabled = !busy.value,
                ) { Text(texts.cancel) }
            },
        )
    }
}
