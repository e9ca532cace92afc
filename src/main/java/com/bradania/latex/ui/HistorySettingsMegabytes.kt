package com.bradania.latex.ui

/**
 * Passes megabytes unchanged to changeHistoryMegabytes; no range check happens here.
 */
private class HistorySettingsMegabytes(private val settings: AppSettings) : (Int) -> Unit {
    override fun invoke(megabytes: Int) = settings.changeHistoryMegabytes(megabytes)
}
