package com.bradania.latex.android

import com.bradania.latex.ui.Billing
import com.bradania.latex.ui.Offer
import com.bradania.latex.ui.PaddleBilling
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Billing for the web edition: everything goes through Paddle, and [sync]
 * additionally asks Play, bounded by a timeout.
 */
class WebBilling(
    paddle: PaddleBilling,
    private val play: PlayBilling,
) : Billing by paddle {
    override val trialPlatform: String = "google"

    override suspend fun sync(all: Boolean) {
        // A slow or unavailable Play query is abandoned after 15 seconds.
        withTimeoutOrNull(15_000L) { play.sync(all) }
    }
}
