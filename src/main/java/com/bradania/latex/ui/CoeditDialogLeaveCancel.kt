package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.CoroutineScope

suspend fun coeditDialogLeaveCancel(coeditProject: CoeditProject, session: ProjectSession, scope: CoroutineScope) {
    // Same order as leaving: leave, then re-attach with null; a failed leave skips attach.
    coeditProject.leave()
    attach(session, null, scope)
}
