package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

/** Requests a code for [address], then records where it went and clears the
 *  code typed so far.
 */
suspend fun sendSignInCode(
    model: AppModel,
    address: String,
    locale: String,
    sentTo: MutableState<String?>,
    code: MutableState<String>,
) {
    // The state changes only after the request returns, so a throw leaves both unchanged.
    model.account.requestCode(address, locale)
    sentTo.value = address
    code.value = ""
}
