/*
 * Turns account data and failures into display text, using Texts as the source of locale and
 * wording. Timestamps are rendered in the device's time zone, and failures become localized
 * messages. Unrecognised API codes and unknown exceptions fall back to a generic message that
 * carries the HTTP status and code, or the exception's message or class name.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Uses a medium date with a short time in the Texts locale, after converting the instant to the
 * system default zone. The same Instant can therefore show a different day or hour on devices set
 * to different zones.
 */
fun Texts.dateTime(at: Instant): String =
  DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    .withLocale(locale)
    .format(at.atZone(ZoneId.systemDefault()))

/**
 * Maps a failure to user-facing text instead of showing the API's machine code.
 */
fun Texts.describe(e: Throwable): String = when (e) {
  is BradaniaApiError -> when (e.code) {
    "code_unavailable" -> familyCodeLater
    "account_unavailable", "mail_unavailable" -> mailUnavailable
    "family_code_unavailable" -> familyCodeUnavailable
    "code_invalid" -> invalidCode
    "invalid_request" -> invalidEmail
    "upgrade_not_eligible" -> familyRefused
    "receipt_shared_limit" -> receiptElsewhere
    "receipt_not_owned" -> pendingPayment
    "checkout_unavailable", "store_unavailable", "portal_unavailable" -> checkoutUnavailable
    "rate_limited" -> rateLimited
    "session_invalid" -> signedOutNotice
    else -> somethingWrong("${e.status} ${e.code}")
  }
  is SignInRequired -> signInToBuyNote
  is IOException -> offline
  else -> somethingWrong(e.message ?: e::class.simpleName ?: "?")
}
