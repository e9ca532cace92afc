package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayError

@Composable
fun CoeditDialog(
    model: AppModel,
    session: ProjectSession,
    project: CoeditProject?,
    onDismiss: () -> Unit,
) {
    val coediting = model.coediting
    val texts = session.texts
    val scope = rememberCoroutineScope()
    // Only set by a "plan_required" relay error from act.
    val plans = remember { mutableStateOf(false) }
    val signIn = remember { mutableStateOf(false) }
    val asJoin = remember { mutableStateOf<Pair<String, String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val confirmRemove = remember { mutableStateOf(false) }

    // Runs one coedit action at a time; a failure is shown as the problem text,
    // and a "plan_required" relay error also opens the plans prompt.
    fun act(work: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        // Clearing the last problem here keeps an earlier failure from showing while a new action
        // runs.
        problem.value = null
        launchAction(
            scope,
            onFailure = { error ->
                problem.value = texts.describeCoedit(error)
                if (error is RelayError && error.code == "plan_required") plans.value = true
            },
            afterwards = { busy.value = false },
            block = work,
        )
    }

    // The dialog can't be closed while an action is running.
    val close: () -> Unit = { if (!busy.value) onDismiss() }
    AppDialog(onDismissRequest = close, title = { Text(texts.coedit) }, dismiss = {
        TextButton(onClick = close, enabled = !busy.value) { Text(texts.done) }
    }) {
        Column(
            Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val shared = project
            if (shared == null) {
                Text(
                    if (coediting.identity == null) texts.coeditAccountWhy else texts.coeditAbout,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Without an identity, starting cannot be offered, so the only action shown is
                // signing in.
                if (coediting.identity == null) {
                    Button(onClick = { signIn.value = true }) { Text(texts.signIn) }
                } else {
                    // Disabling the button only hides the second tap visually; the busy check in
                    // act still rejects any launch that slips through before recomposition.
                    Button(enabled = !busy.value, onClick = {
                        act { coediting.startFrom(session.project) }
                    }) { BusyLabel(busy.value, texts.coeditStart) }
                }
            } else {
                SharedProject(
                    model,
                    shared,
                    busy.value,
                    ::act,
                    { asJoin.value = it },
                    { confirmRemove.value = true },
                    { act { session.resumeCoedit(shared, scope) } },
                )
            }
            ProblemText(problem.value)
        }
    }
}
