package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Turn the project's git keeper on or off. */
suspend fun applyGitKeeper(project: CoeditProject, on: Boolean) {
    // The flag is passed unchanged; any failure reaches the caller uncaught.
    project.setGitKeeper(on)
}
