package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Decline a request in [project]. */
suspend fun declineRequest(project: CoeditProject, request: CoeditProject.Request) {
    // Suspends until the project call finishes; any failure reaches the caller uncaught.
    project.decline(request)
}
