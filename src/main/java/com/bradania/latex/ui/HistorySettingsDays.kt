package com.bradania.latex.ui

/**
 * Passes days unchanged to changeHistoryDays; no range check happens here.
 */
private class HistorySettingsDays(private val settings: AppSettings) : (Int) -> Unit {
    override fun invoke(days: Int) = settings.changeHistoryDays(days)
}
