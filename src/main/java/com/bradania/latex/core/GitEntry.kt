package com.bradania.latex.core

/** One tracked entry of a git tree. */
data class GitEntry(
    val id: GitObjectID,
    val kind: Kind = Kind.FILE,
) {
    enum class Kind { FILE, EXECUTABLE, SYMLINK, SUBMODULE }

    val isRegular: Boolean
        get() = kind == Kind.FILE || kind == Kind.EXECUTABLE
}
