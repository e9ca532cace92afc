package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Entitlement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Desktop / non-Play builds: Paddle checkout. The sale opens in the browser; the entitlement arrives by
// polling the account, and we stop the moment it lands. No native product sheet, no restore.
class PaddleBilling(
    private val account: AccountModel,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope,
    // Supplies this device's family proofs for the upgrade checkout.
    private val family: FamilyModel,
): Billing {
    override val trialPlatform = "desktop"
    // Indicative prices for display.
    override val prices = mapOf(
        Offer.PRO to "\$19.99",
        Offer.PRO_FAMILY to "\$9.99",
        Offer.PLUS_YEARLY to "\$19.99",
        Offer.PLUS_MONTHLY to "\$2.99",
    )
    override val yearlyPerMonth: String? = "\$1.67"
    override val isPlay = false
    override val loadFailed = false
    override var waiting by mutableStateOf(false)
        private set
    private var poll: Job? = null

    override suspend fun load() {} // prices are indicative here; no store to fail against

    override suspend fun buy(offer: Offer) {
        // Offers without a checkout product go through the upgrade checkout with this device's proofs.
        val checkout = offer.checkout?.let { account.checkout(it) } ?: account.upgradeCheckout(family.proofs())
        openUrl(checkout.url)
        waiting = true
        // Cancel any earlier poll so only the latest purchase keeps checking.
        poll?.cancel()
        poll = scope.launch {
            try {
                // Poll for at most 15 minutes (900,000 ms), which is about 180 checks at 5-second
                // intervals; after that waiting clears without an entitlement.
                val deadline = System.currentTimeMillis() + 15 * 60_000
                while (System.currentTimeMillis() < deadline) {
                    // Wait before the first refresh, since the checkout has only just opened in
                    // the browser.
                    delay(5_000)
                    // A failed refresh counts as "not yet" and the loop keeps going.
                    val e = runCatching { account.refresh() }.getOrNull()
                    // Stop once the entitlement lands, or once the user is signed out and there is
                    // nothing left to poll.
                    if ((e != null && arrived(offer, e)) || account.session == null) break
                }
            } finally {
                // Clears waiting on arrival, timeout, sign-out or cancellation alike.
                waiting = false
            }
        }
    }

    // No store to ask.
    override suspend fun sync(all: Boolean) {}

    override suspend fun check() {
        runCatching { account.refresh() }
    }

    /**
     * Plus offers need an active subscription; every other offer needs owned Pro.
     */
    private fun arrived(offer: Offer, e: Entitlement): Boolean =
        if (offer.isPlus) e.plus?.active == true else e.pro?.owned == true
}
