package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult

/** Closes the computer browser, if one was started, when the effect is disposed. */
internal class BrowsingDisposable(private val browsing: AutoCloseable?) : DisposableEffectResult {
    override fun dispose() {
        // A null means no browser was started, so dispose does nothing.
        browsing?.close()
    }
}
