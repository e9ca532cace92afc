package com.bradania.latex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditCryptoError
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayError

/** The coedit settings dialog. */
@Composable
fun CoeditSettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val settings = model.settings
    // This flag survives recomposition but resets whenever this dialog leaves composition.
    var signIn by remember { mutableStateOf(false) }

    SettingsPage(t.coedit, onDismiss, 12.dp) {
        val account = model.account.session
        if (account == null) {
            Text(t.coeditAccountWhy, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { signIn = true }) { Text(t.signIn) }
        } else {
            Text(t.signedInAs(account.email), style = MaterialTheme.typography.bodyMedium)
        }
        Footer(t.coeditAbout)
        // Relay URL and email overrides appear only on development builds.
        if (model.platform.isDevelopment) {
            HorizontalDivider()
            OutlinedTextField(
                value = settings.devCoedit,
                onValueChange = { settings.devCoedit = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Relay URL") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            OutlinedTextField(
                value = settings.devCoeditEmail,
                onValueChange = { settings.devCoeditEmail = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
    }
    // The sign-in dialog is drawn outside the settings page content, and dismissing it clears the
    // flag so it can be opened again.
    if (signIn) SignInDialog(model = model, onDismiss = { signIn = false })
}

/** Human text for a project's state. */
fun Texts.coeditStatus(status: CoeditProject.Status): String = when (status) {
    CoeditProject.Status.Synced -> coeditSynced
    is CoeditProject.Status.Sending -> coeditSending
    CoeditProject.Status.Connecting -> coeditConnecting
    is CoeditProject.Status.Offline -> coeditOffline
    CoeditProject.Status.Waiting -> coeditWaiting
    is CoeditProject.Status.Ended -> when (status.ending) {
        CoeditProject.Ending.REMOVED -> coeditRemoved
        else -> coeditEnded
    }
}

/** Turns a coedit failure into a sentence the person can act on. */
fun Texts.describeCoedit(e: Throwable): String = when {
    e is RelayError && e.code == "plan_required" -> coeditNeedsPlus
    e is RelayError && (e.code == "no_invite" || e.code == "invite_expired") -> coeditInviteGone
    e is RelayError && e.code == "too_many_projects" -> coeditTooManyProjects
    // This catch-all must stay below the specific relay codes, or none of them would ever match;
    // unknown codes show the HTTP status and code raw.
    e is RelayError -> somethingWrong("${e.status} ${e.code}")
    // A decryption failure is reported as the link not being an invite, not as a crypto fault.
    e is CoeditCryptoError -> coeditNotInvite
    else -> describe(e)
}
