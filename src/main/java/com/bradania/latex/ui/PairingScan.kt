package com.bradania.latex.ui

import com.bradania.latex.core.ComputerOffer

// Outcome of scanning for a pairing offer.
sealed interface PairingScan {
    /**
     * Plain class, so two Found results compare by identity, not by offer.
     */
    class Found(val offer: ComputerOffer) : PairingScan
    data object NotOurs : PairingScan  // not a pairing offer we recognise
    data object Unavailable : PairingScan  // scanning isn't offered here
    data object Cancelled : PairingScan
}
