package com.bradania.latex.ui

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Change callback for the source editor's text field; forwards every edit to [session].
 */
internal class SourceEditorEdit(private val session: ProjectSession) : (TextFieldValue) -> Unit {
  override fun invoke(edit: TextFieldValue) {
    // Every value is forwarded, including changes to selection only with unchanged text.
    session.edit(edit)
  }
}
