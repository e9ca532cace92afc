package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayState

suspend fun sharedProjectRevoke(coeditProject: CoeditProject, invite: RelayState.Invite) {
    // Passes the inner invite value, not the RelayState.Invite wrapper.
    coeditProject.revoke(invite.invite)
}
