package com.bradania.latex.core.coedit

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * A collaborator's presence: who it is and, optionally, the file and line
 * they are at.
 */
@Serializable
data class CoeditPresence(
    val email: String,
    /** The file the collaborator is in, if known. */
    val file: String? = null,
    /** The line the collaborator is at, if known. */
    val line: Int? = null,
    @Required
    val v: Int = 1,
)
