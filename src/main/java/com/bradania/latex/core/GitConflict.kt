package com.bradania.latex.core

/** One path that both sides changed in incompatible ways. */
class GitConflict internal constructor(
    val path: String,
    /** the attempted line merge; null when one side's version is
     * missing or a version is not text. */
    val text: TextMerge.Result?,
    val ours: ByteArray?,
    val theirs: ByteArray?,
    internal val executable: Boolean,
)
