package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

import com.bradania.latex.core.OwnKeyEndpoint

/** "List models from the endpoint" in the settings dialog: stores the endpoint's model list. */
internal class ModelListLoader(
    private val ai: AIModel,
    private val listed: MutableState<List<String>>,
) {
    /**
     * A failing request throws before the assignment, so listed keeps its old list.
     */
    suspend operator fun invoke(endpoint: OwnKeyEndpoint) {
        listed.value = ai.client.models(endpoint)
    }
}
