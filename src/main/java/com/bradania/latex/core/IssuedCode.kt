package com.bradania.latex.core

import java.time.Instant

/**
 * A code as issued, with its optional expiry and edition.
 */
data class IssuedCode(val code: String, val expiresAt: Instant?, val edition: String?) {
    /** The code formatted for display by [FamilyCode]. */
    val display: String get() = FamilyCode.display(code)
}
