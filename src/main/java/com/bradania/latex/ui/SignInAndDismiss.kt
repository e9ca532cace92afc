package com.bradania.latex.ui

/** Signs in to [to] with the code [digits], then reports the sign-in and
 *  closes the dialog.
 */
suspend fun signInAndDismiss(
    model: AppModel,
    to: String,
    digits: String,
    onSignedIn: () -> Unit,
    onDismiss: () -> Unit,
) {
    // If signIn throws, neither callback runs, so the dialog stays open.
    model.account.signIn(to, digits)
    onSignedIn()
    onDismiss()
}
