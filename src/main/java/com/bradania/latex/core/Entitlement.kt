package com.bradania.latex.core

import java.time.Instant

import kotlinx.serialization.Serializable

/**
 * Entitlement response: flags, dates, and sources only.
 *
 * Every field is nullable or defaulted, so a partial response (any subset of `pro`, `trial`, and
 * `plus`) still decodes.
 */
@Serializable
data class Entitlement(
  val userId: String? = null,
  val serverTime: String? = null,
  val pro: Pro? = null,
  val trial: Trial? = null,
  val plus: Plus? = null,
  /** License string; exposed through [ownerLicense] only for bought Pro. */
  val license: String? = null,
) {
  @Serializable
  data class Pro(
    val owned: Boolean = false,
    val source: String? = null,
    val purchasedAt: String? = null,
    val environment: String? = null,
  )

  @Serializable
  data class Trial(
    val startedAt: String? = null,
    val expiresAt: String? = null,
    val active: Boolean = false,
    val source: String? = null,
  )

  /** Plus subscription state: flags, dates, and identifiers only. */
  @Serializable
  data class Plus(
    val active: Boolean = false,
    val source: String? = null,
    val product: String? = null,
    val until: String? = null,
    val environment: String? = null,
  )

  /** Owned Pro whose source is one of [FamilyContract.BOUGHT_SOURCES]. */
  val boughtPro: Boolean
    get() = pro?.owned == true && pro.source in FamilyContract.BOUGHT_SOURCES

  val ownerLicense: String?
    get() = license?.takeIf { boughtPro && it.isNotBlank() }

  val trialAvailable: Boolean
    get() = trial == null

  val trialEnds: Instant?
    get() = instantOf(trial?.expiresAt)

  val plusUntil: Instant?
    get() = instantOf(plus?.until)

  /**
   * Plan priority: active Plus, then owned Pro, then an active trial, then free.
   *
   * An expiry that [instantOf] does not turn into an instant counts as not yet passed.
   *
   * @param now the moment expiries are compared against.
   */
  fun plan(now: Instant = Instant.now()): Plan {
    val plus = this.plus
    if (plus?.active == true) {
      val until = instantOf(plus.until)
      if (until == null || until.isAfter(now)) return Plan.PLUS
    }
    val pro = this.pro
    if (pro?.owned == true) return Plan.PRO
    val trial = this.trial
    if (trial?.active == true) {
      val expiresAt = instantOf(trial.expiresAt)
      if (expiresAt == null || expiresAt.isAfter(now)) return Plan.TRIAL
    }
    return Plan.FREE
  }
}
