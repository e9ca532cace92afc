/*
 * Holds one commit's identifier, message, author name and timestamp.
 */
package com.bradania.latex.core

import java.time.Instant

data class GitCommitInfo(
    val id: GitObjectID,
    val message: String,
    val author: String,
    val date: Instant
)
