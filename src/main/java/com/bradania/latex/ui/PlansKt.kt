package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

// The plans dialog: reads the account, billing and family models, keeps its own
// visibility flags and runs the startup and focus effects.
@Composable
fun PlansDialog(model: AppModel, highlight: String? = null, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    val account = model.account
    val billing = model.billing
    val family = model.family
    // Derived from session presence alone; it decides which blocks render and restarts the startup
    // effect.
    val signedIn = account.session != null
    val entitlement = account.entitlement
    val plan = account.plan
    var purchasing by remember { mutableStateOf<String?>(null) }
    var snack by remember { mutableStateOf<String?>(null) }
    var signInOpen by remember { mutableStateOf(false) }
    var familyCodeOpen by remember { mutableStateOf(false) }
    // Keyed on signedIn, so signing in through SignInDialog restarts this effect and runs the
    // account refresh and family check as well.
    LaunchedEffect(signedIn) {
        // Fetch what the signed-out view also needs.
        runCatching { billing.load() }
        if (!signedIn) return@LaunchedEffect
        // A failed refresh still lets the family check run.
        runCatching { account.refresh() }
        family.check()
    }
    // Re-check billing when the window regains focus while a purchase is waiting.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Runs on every focus change, but only gaining focus with a purchase waiting triggers a check.
    LaunchedEffect(windowFocused) {
        if (windowFocused && billing.waiting) billing.check()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(t.close) } },
        title = { Text(t.plans) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.width(520.dp)) {
                if (!signedIn) {
                    Text(t.signInRequired)
                    Text(t.helloppSignInHint)
                    Button(onClick = { signInOpen = true }) { Text(t.signIn) }
                } else {
                    account.session?.let { Text(t.signedInAs(it.profile.email)) }
                }
                PlansPanel(
                    model, billing, plan, entitlement, highlight, t, scope, purchasing,
                    onPurchasing = { purchasing = it },
                    onError = { snack = it },
                )
                if (signedIn) {
                    FamilyPanel(model, family, account, t, onRedeemClick = { familyCodeOpen = true })
                }
                snack?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
    if (signInOpen) {
        SignInDialog(model, { signInOpen = false })
    }
    if (familyCodeOpen) {
        FamilyCodeDialog(model, { familyCodeOpen = false })
    }
    // The same message also shows inline in the dialog; dismissing this notice clears snack, which
    // removes both.
    snack?.let { message ->
        NoticeDialog(t.purchaseFailed, message) { snack = null }
    }
}
