/*
 * Wraps projectReferences.unlink as a no-argument function value for callers.
 */
package com.bradania.latex.ui

internal class LinkRowUnlink(private val projectReferences: ProjectReferences) : () -> Unit {
  operator override fun invoke() = projectReferences.unlink()
}
