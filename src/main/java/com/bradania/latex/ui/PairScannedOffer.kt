package com.bradania.latex.ui

import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerOffer

/** Pair the computer whose offer a scan found; [result] must be a [PairingScan.Found]. */
suspend fun pairScannedOffer(link: ComputerLink, result: PairingScan) {
    // Any other PairingScan throws ClassCastException here, before pairing starts.
    val offer: ComputerOffer = (result as PairingScan.Found).offer
    link.pair(offer)
}
