package com.bradania.family

import kotlinx.serialization.Serializable

/**
 * One rule's folded count.
 */
@Serializable
data class FamilyNoticeRule(
    val event: String,
    @Serializable(with = WholeNumberSerializer::class)
    val count: Int,
)
