package com.bradania.latex.ui

/**
 * Setter object for the dev coedit email; each string goes to settings unchanged.
 */
class CoeditSettingsChangeDevCoeditEmail(
    private val settings: AppSettings,
) : (String) -> Unit {
    override fun invoke(value: String) {
        settings.changeDevCoeditEmail(value)
    }
}
