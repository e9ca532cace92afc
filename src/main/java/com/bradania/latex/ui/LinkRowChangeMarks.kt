/*
 * Forwards each boolean it is invoked with to projectReferences.changeMarks.
 */
package com.bradania.latex.ui

internal class LinkRowChangeMarks(private val projectReferences: ProjectReferences) : (Boolean) -> Unit {
  operator override fun invoke(changes: Boolean) = projectReferences.changeMarks(changes)
}
