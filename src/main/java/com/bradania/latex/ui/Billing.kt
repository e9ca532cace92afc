package com.bradania.latex.ui

/** Purchases and prices for the paywall. */
interface Billing {
  /** Whether billing goes through Google Play. */
  val isPlay: Boolean

  /**
   * Price text keyed by offer.
   */
  val prices: Map<Offer, String>
  val yearlyPerMonth: String?

  /** The account a subscription would be bought with. */
  val trialPlatform: String

  /** True when the last [load] failed to get prices. */
  val loadFailed: Boolean
  val waiting: Boolean

  /** Reloads prices and entitlement. */
  suspend fun load()

  suspend fun check()

  suspend fun buy(offer: Offer)

  suspend fun sync(all: Boolean)
}
