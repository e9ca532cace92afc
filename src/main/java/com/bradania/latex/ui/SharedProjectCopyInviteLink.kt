package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

suspend fun sharedProjectCopyInviteLink(model: AppModel, coeditProject: CoeditProject) {
    // invite() is called on every copy, and only its link is copied.
    model.platform.copyText(coeditProject.invite().link)
}
