package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SessionDisposable(
    private val session: ProjectSession,
    private val bradania: BradaniaModel,
    private val model: AppModel,
) : DisposableEffectResult {
    // On leaving the screen: keep the open file, publish right away and let BradaniaApps observe the session.
    override fun dispose() {
        // Runs on each disposal; the open file is kept before the zero-delay publish starts.
        session.keepOpenFile()
        bradania.publishSoon(0)
        model.bradaniaApps.observe(session)
    }
}
