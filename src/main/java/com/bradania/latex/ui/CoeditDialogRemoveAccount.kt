package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/**
 * A null coeditProject makes this a no-op and the account is not removed.
 */
suspend fun coeditDialogRemoveAccount(coeditProject: CoeditProject?, account: String) {
    coeditProject?.remove(account)
}
