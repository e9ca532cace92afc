/*
 * Callback that cites one paper in the project references, then runs onDismiss.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaPaper

internal class CiteDialogCiteAndDismiss(
    private val refs: ProjectReferences,
    private val paper: BradaniaPaper,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Cite runs first, so if it throws, onDismiss is skipped.
        refs.cite(paper); onDismiss()
    }
}
