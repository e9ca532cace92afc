package com.bradania.latex.ui

import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.LineDiff
import com.bradania.latex.core.contents

/** Diffs one stored version against the current text; any failure yields [Loaded.Unreadable]. */
private fun loadVersion(session: ProjectSession, version: FileVersion, now: String): Loaded =
    runCatching {
        val bytes = contents(session.versionSources, version)
        // Decoding also runs inside runCatching, so bytes that fail to decode also yield
        // Unreadable.
        Loaded.Diff(bytes, LineDiff.hunks(ProjectSession.decode(bytes), now))
    }.getOrDefault(Loaded.Unreadable)
