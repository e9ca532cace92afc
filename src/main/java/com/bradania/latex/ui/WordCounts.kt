package com.bradania.latex.ui

import com.bradania.latex.core.ProjectIndexer
import com.bradania.latex.core.WordCount

/** Counts for the project from its main file, or for every `.tex` file when it has no main. */
internal fun wordCounts(session: ProjectSession): List<Pair<String, WordCount>> {
    val main = session.main
    // As a set, it gives the resolver fast membership lookups.
    val all = session.allFiles.toSet()
    return if (main != null) {
        WordCount.project(
            main,
            { session.text(it) },
            { ProjectIndexer.resolve(it, all) },
        )
    } else {
        // Files whose text is null are skipped, and only the first part of each count is kept.
        session.files.filter { it.endsWith(".tex") }.mapNotNull { file ->
            session.text(file)?.let { file to WordCount.count(it).first }
        }
    }
}
