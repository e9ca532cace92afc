package com.bradania.latex.ui

/**
 * The view reports that an alert was seen on screen.
 */
internal class CitationAlertsShownNote(
    val model: CitationAlertsModel,
    shown: CitationAlertsModel.Shown,
) {
    private val shown = shown

    /**
     * Forwards the alert given at construction to the model and suspends meanwhile.
     */
    suspend operator fun invoke() {
        model.noteShown(shown)
    }
}
