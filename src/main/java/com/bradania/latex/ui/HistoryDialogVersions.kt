package com.bradania.latex.ui

import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.versions

/**
 * Versionen einer Datei aus den Versionsquellen der Sitzung.
 */
internal fun historyDialogVersions(session: ProjectSession, file: String): List<FileVersion>
    = versions(session.versionSources, file)
