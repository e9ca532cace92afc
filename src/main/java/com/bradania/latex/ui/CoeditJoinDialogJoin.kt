package com.bradania.latex.ui

import com.bradania.latex.core.Project
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta

suspend fun coeditJoinDialogJoin(
    coediting: Coediting,
    invite: CoeditInvite,
    meta: CoeditInviteMeta,
    model: AppModel,
    onDismiss: () -> Unit,
    onJoined: (Project) -> Unit,
) {
    val coeditProject = coediting.join(invite, meta, model.library)
    // Reload runs only after join succeeds, and before either callback fires.
    model.reload()
    // The dialog is dismissed before onJoined receives the joined project.
    onDismiss()
    onJoined(coeditProject)
}
