package com.bradania.family

/**
 * A notice: which product it concerns, and which rule fired, if any.
 */
data class FamilyNotice(
    val product: FamilyProduct,
    val rule: FamilyNoticeRule?,
)
