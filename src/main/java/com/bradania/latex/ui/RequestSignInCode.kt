package com.bradania.latex.ui

/** Asks the account to send a sign-in code to [to]. */
suspend fun requestSignInCode(model: AppModel, to: String, locale: String) {
    // The address and locale are passed on unchanged; nothing is checked here.
    model.account.requestCode(to, locale)
}
