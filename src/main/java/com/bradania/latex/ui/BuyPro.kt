package com.bradania.latex.ui

/** Starts checkout for the Pro offer. */
suspend fun buyPro(billing: Billing) = billing.buy(Offer.PRO)
