package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Daily compile quota. */
@Serializable
data class CompileQuota(
    @SerialName("used_today") val usedToday: Int = 0,
    @SerialName("limit_today") val limitToday: Int = 0
)
