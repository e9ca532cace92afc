package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

// After a compile on the narrow layout, follow the PDF.
internal suspend fun pdfVersionPaneSwitch(wide: Boolean, session: ProjectSession, pane: MutableState<Pane>) {
    // Skipped on the wide layout and while pdfVersion is still zero.
    if (!wide && session.pdfVersion > 0) pane.value = Pane.PDF
}
