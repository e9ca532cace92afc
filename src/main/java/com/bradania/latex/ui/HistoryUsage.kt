package com.bradania.latex.ui

/**
 * Belegter Platz des Versionsspeichers.
 */
internal fun historyUsage(model: AppModel) = model.history.usage()
