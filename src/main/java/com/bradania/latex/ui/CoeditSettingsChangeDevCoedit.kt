package com.bradania.latex.ui

/**
 * Setter object for the dev coedit value; each string goes to settings unchanged.
 */
class CoeditSettingsChangeDevCoedit(
    private val settings: AppSettings,
) : (String) -> Unit {
    override fun invoke(value: String) {
        settings.changeDevCoedit(value)
    }
}
