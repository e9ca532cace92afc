package com.bradania.latex.core

/** An inbox entry: its id, optional edition and text. */
class InboxEntry(
    val id: String,
    val edition: String?,
    val text: String,
)
