package com.bradania.latex.core.coedit

/** A relay's refusal of an HTTP request. */
class RelayError(
    /** HTTP status. */
    val status: Int,
    val code: String,
) : Exception("$status $code") {
    override fun equals(other: Any?) = other is RelayError && other.status == status && other.code == code

    override fun hashCode() = status * 31 + code.hashCode()
}
