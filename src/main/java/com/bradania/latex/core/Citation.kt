package com.bradania.latex.core

/** A bibliography entry keyed by [key], with its optional metadata. */
data class Citation(
    val key: String,
    val authors: String?,
    val year: String?,
    val title: String?,
    val retracted: Boolean = false,
)
