package com.bradania.latex.core

/// A completion request for a model.
///
/// [system] is the system prompt, [user] the user's message. [images]
/// optionally accompany the text. [maxTokens] caps the reply length.
data class AIRequest(
    val system: String,
    val user: String,
    val images: List<Image> = emptyList(),
    val maxTokens: Int = 2048,
) {
    /// One image to send to the model. [mediaType] is its MIME type
    /// (`image/jpeg`, `image/png`).
    class Image(val mediaType: String, val data: ByteArray)
}
