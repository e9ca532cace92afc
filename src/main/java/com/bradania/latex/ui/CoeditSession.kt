package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds a co-edit project to this session (or unbinds it when `project` is null): saves before remote
 * changes arrive, reacts to the collaborators' changes, adopts the project's main file if none is set,
 * then connects and scans in the background.
 */
fun ProjectSession.attach(project: CoeditProject?, scope: kotlinx.coroutines.CoroutineScope) {
  coedit = project
  if (project == null) return
  // Both handlers are set before connect(), so they are in place once the connection is live.
  project.beforeRemote = { save() }
  project.changed = { othersChanged(it) }
  // A main file already set locally is never overridden.
  if (config.main == null) project.main?.let { updateConfig { c -> c.copy(main = it) } }
  project.connect()
  // Scan failures are swallowed so they do not fail the launching scope.
  scope.launch { runCatching { project.scan() } }
}

/**
 * Tells the collaborators which file you are in and, when a file is open, the cursor line.
 */
fun ProjectSession.present() {
  val project = coedit ?: return
  project.present(selected, if (selected == null) null else cursorLine)
}

/**
 * The collaborators changed files. The file list is reloaded when a changed path is new or missing on
 * disk, the open file is re-read if it was among the changes, and the index is refreshed.
 */
private fun ProjectSession.othersChanged(paths: Set<String>) {
  val before = allFiles.toSet()
  // A path that is new or no longer a file on disk means the file list is stale.
  if (paths.any { it !in before || !project.dir.resolve(it).isFile }) {
    reloadFiles()
    if (config.main == null) coedit?.main?.let { updateConfig { c -> c.copy(main = it) } }
  }
  val open = selected
  if (open != null && open in paths) {
    // Re-read the open file from disk.
    runCatching { ProjectSession.decode(project.dir.resolve(open).readBytes()) }.getOrNull()?.let { replaceText(it) }
  }
  refreshIndex(now = true)
  val current = selected
  // The open file may have been removed; fall back to main, else the first file.
  if (current != null && current !in files) open(config.main ?: files.firstOrNull())
}
