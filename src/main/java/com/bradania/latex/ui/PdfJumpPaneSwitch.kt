package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

// When a PDF jump is pending on the narrow layout, switch to the PDF pane.
internal suspend fun pdfJumpPaneSwitch(wide: Boolean, session: ProjectSession, pane: MutableState<Pane>) {
    // Sets the pane only; pdfJump is neither used further nor cleared here.
    if (!wide && session.pdfJump != null) pane.value = Pane.PDF
}
