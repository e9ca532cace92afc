package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.CoroutineScope

suspend fun coeditDialogLeave(coeditProject: CoeditProject, session: ProjectSession, scope: CoroutineScope) {
    // Leaves first and only then re-attaches the session with no coediting; if leave throws,
    // attach is not reached.
    coeditProject.leave()
    attach(session, null, scope)
}
