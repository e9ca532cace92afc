package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta

suspend fun coeditJoinDialogCheck(
    coediting: Coediting,
    input: MutableState<String>,
    found: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
) {
    // Input is read once before the suspending call, so edits made meanwhile don't affect this
    // check.
    val text = input.value
    // found takes whatever describe returns, including null, replacing any earlier result.
    found.value = coediting.describe(text)
}
