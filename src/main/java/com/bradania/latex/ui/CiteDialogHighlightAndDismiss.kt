/*
 * Callback that cites a fixed paper with the highlight supplied at call time, then runs onDismiss.
 */
package com.bradania.latex.ui

import com.bradania.family.Paper
import com.bradania.latex.core.BradaniaPaper

internal class CiteDialogHighlightAndDismiss(
    private val refs: ProjectReferences,
    private val paper: BradaniaPaper,
    private val onDismiss: () -> Unit,
) : (Paper.Highlight) -> Unit {
    override fun invoke(h: Paper.Highlight) {
        refs.cite(paper, h); onDismiss()
    }
}
