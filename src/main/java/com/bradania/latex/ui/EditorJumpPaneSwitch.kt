package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

// When an editor jump is pending on the narrow layout, switch to the editor pane.
internal suspend fun editorJumpPaneSwitch(wide: Boolean, session: ProjectSession, pane: MutableState<Pane>) {
    // Only the pane changes here; the pending jump itself is left untouched.
    if (!wide && session.editorJump != null) pane.value = Pane.EDITOR
}
