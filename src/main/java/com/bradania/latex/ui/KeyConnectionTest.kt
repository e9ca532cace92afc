package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

import com.bradania.latex.core.AIRequest
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.Texts

/** The "test connection" button in the settings dialog: one tiny request, then a connected status. */
internal class KeyConnectionTest(
    private val ai: AIModel,
    private val t: Texts,
    private val status: MutableState<String>,
) {
    /**
     * The reply is discarded. The status changes only when complete returns, so a thrown failure
     * leaves it unchanged.
     */
    suspend operator fun invoke(endpoint: OwnKeyEndpoint) {
        ai.client.complete(
            endpoint,
            AIRequest("Answer with one word.", "Say OK.", maxTokens = 16),
        )
        status.value = t.aiConnected
    }
}
