/*
 * No-argument callback that only calls overwrite on the given references.
 */
package com.bradania.latex.ui

internal class EditedByHandOverwriteAction(
    private val receiver: ProjectReferences,
) : () -> Unit {
    override fun invoke() {
        receiver.overwrite()
    }
}
