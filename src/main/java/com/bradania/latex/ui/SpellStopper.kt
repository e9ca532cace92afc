package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops the spell checker, if there is one, when the source editor's effect is disposed.
 */
internal class SpellStopper(private val spell: SpellModel?) : DisposableEffectResult {
  override fun dispose() {
    // With no spell checker this does nothing; stop runs on every dispose.
    spell?.stop()
  }
}
