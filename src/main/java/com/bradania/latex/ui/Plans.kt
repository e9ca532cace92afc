package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts

suspend fun signOutAccount(account: AccountModel) {
    account.signOut()
}

/**
 * Replaces any earlier problem message with the text describe builds from e.
 */
suspend fun reportAccountProblem(texts: Texts, e: Exception, problem: MutableState<String?>) {
    problem.value = describe(texts, e)
}

suspend fun deleteAccountAction(account: AccountModel) {
    account.deleteAccount()
}

suspend fun loadBillingAction(billing: Billing) {
    billing.load()
}

suspend fun checkBillingAction(billing: Billing) {
    billing.check()
}

/**
 * Sync finishes before the account refreshes; if sync throws, refresh is skipped.
 */
suspend fun syncAndRefreshAction(billing: Billing, account: AccountModel) {
    billing.sync(true)
    account.refresh()
}

suspend fun openManageUrlAction(model: AppModel, account: AccountModel) {
    model.platform.openUrl(account.manageUrl())
}

suspend fun buyPlusYearlyAction(billing: Billing) {
    billing.buy(Offer.PLUS_YEARLY)
}

suspend fun buyPlusMonthlyAction(billing: Billing) {
    billing.buy(Offer.PLUS_MONTHLY)
}

suspend fun startTrialAction(account: AccountModel, billing: Billing) {
    account.startTrial(billing.trialPlatform)
}
