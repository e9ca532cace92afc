/*
 * No-argument callback that only calls unlink on the given references.
 */
package com.bradania.latex.ui

internal class EditedByHandUnlinkAction(
    private val receiver: ProjectReferences,
) : () -> Unit {
    override fun invoke() {
        receiver.unlink()
    }
}
