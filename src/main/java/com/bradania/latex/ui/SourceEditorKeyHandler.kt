package com.bradania.latex.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the source editor's text field. Only key-down events are passed
 * to [onKey], together with whether Shift is held; its result tells whether the
 * event was consumed.
 */
internal class SourceEditorKeyHandler(private val onKey: (Key, Boolean) -> Boolean) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // The && short-circuits: key-up and other events return false without calling onKey, so they
    // are left to the text field.
    return event.type == KeyEventType.KeyDown && onKey(event.key, event.isShiftPressed)
  }
}
