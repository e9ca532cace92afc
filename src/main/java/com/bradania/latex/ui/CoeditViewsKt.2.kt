package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta
import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.CoroutineScope

@Composable
private fun CoeditJoinDialogBody(
    texts: Texts,
    coediting: Coediting,
    joinCode: MutableState<String>,
    joinBusy: MutableState<Boolean>,
    joinInvite: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
    joinProblem: MutableState<String?>,
    scope: CoroutineScope,
    model: AppModel,
    onClose: () -> Unit,
    onJoined: (CoeditProject) -> Unit,
    signInRequested: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.widthIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(texts.coeditJoinHint, style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = joinCodeText(joinCode),
            // Editing the code drops any checked invite and its problem.
            onValueChange = { setJoinCode(joinCode, it); setJoinInvite(joinInvite, null); setJoinProblem(joinProblem, null) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isJoinBusy(joinBusy),
            label = { Text(texts.coeditInvites) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // Non-null only after a successful check; editing the code clears it again.
        val confirm = joinInviteOf(joinInvite)
        if (confirm != null) {
            val (invite, meta) = confirm
            Text(meta.name, style = MaterialTheme.typography.titleMedium)
            Text(
                texts.coeditOwnerIs(meta.owner), style = MaterialTheme.typography.bodySmall,
            )
            // Keeps one click handler across recompositions and builds a new one only when a keyed
            // input changes, so the handler never holds an older invite or callback.
            val onRequest = remember(scope, texts, coediting, invite, meta, model, onClose, onJoined) {
                {
                    runJoin(scope, joinBusy, joinProblem, texts) {
                        joinRequest(coediting, invite, meta, model, onClose, onJoined)
                    }
                }
            }
            // Disabled while busy, so a second join request cannot start while one is still
            // running.
            Button(onClick = onRequest, enabled = !isJoinBusy(joinBusy)) {
                BusyLabel(isJoinBusy(joinBusy), texts.coeditRequestJoin)
            }
            Footer(texts.coeditJoinFooter)
        }
        // The sign-in prompt depends only on the missing identity, so it shows whether or not an
        // invite has been checked.
        if (coediting.identity == null) {
            Text(
                texts.coeditAccountWhy, style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = { setSignInRequested(signInRequested, true) }) {
                Text(texts.signIn)
            }
        }
        ProblemText(joinProblemText(joinProblem))
    }
}

/** Shows the check button only while no invite has been checked yet. */
@Composable
private fun CoeditJoinDialogConfirm(
    onCheck: () -> Unit,
    joinInvite: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
    joinBusy: MutableState<Boolean>,
    joinCode: MutableState<String>,
    texts: Texts,
) {
    // Once an invite is checked, the request button in the body replaces this check button.
    if (joinInviteOf(joinInvite) == null) {
        Button(
            onClick = onCheck,
            enabled = !isJoinBusy(joinBusy) && !joinCodeText(joinCode).isBlank(),
        ) {
            BusyLabel(isJoinBusy(joinBusy), texts.coeditCheck)
        }
    }
}

@Composable
private fun CoeditJoinDialogDismiss(
    onCancel: () -> Unit,
    joinBusy: MutableState<Boolean>,
    texts: Texts,
) {
    // Cancel is disabled while busy, so the dialog cannot be closed in the middle of a check or
    // request.
    TextButton(onClick = onCancel, enabled = !isJoinBusy(joinBusy)) {
        Text(texts.cancel)
    }
}

private fun setDialogText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setDialogPair(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

private fun sharedProjectStatus(state: State<CoeditProject.Status>): CoeditProject.Status {
    return state.value
}
