package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Approve a request in [project]. */
suspend fun approveRequest(project: CoeditProject, request: CoeditProject.Request) {
    // Suspends until the project call finishes; any failure reaches the caller uncaught.
    project.approve(request)
}
