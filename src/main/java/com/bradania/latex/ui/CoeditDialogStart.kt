package com.bradania.latex.ui

import kotlinx.coroutines.CoroutineScope

suspend fun coeditDialogStart(session: ProjectSession, coediting: Coediting, scope: CoroutineScope) {
    // Saves before coediting.start so coediting begins from the current edits; if save throws,
    // coediting is never started.
    session.save()
    attach(session, coediting.start(session.project), scope)
}
