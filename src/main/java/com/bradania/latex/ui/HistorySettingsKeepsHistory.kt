package com.bradania.latex.ui

/**
 * Passes each toggle straight to changeKeepsHistory; this class keeps no state.
 */
private class HistorySettingsKeepsHistory(private val settings: AppSettings) : (Boolean) -> Unit {
    override fun invoke(keep: Boolean) = settings.changeKeepsHistory(keep)
}
