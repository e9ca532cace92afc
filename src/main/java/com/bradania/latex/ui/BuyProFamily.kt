package com.bradania.latex.ui

/** Starts checkout for the Pro Family offer. */
suspend fun buyProFamily(billing: Billing) = billing.buy(Offer.PRO_FAMILY)
