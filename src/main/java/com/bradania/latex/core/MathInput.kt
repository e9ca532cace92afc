package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What math recognition receives: a grayscale image and, for a drawing,
 *  the pen's strokes for the engines that can read the trace itself. */
class MathInput(
    val kind: Kind,
    val image: GrayImage,
    val strokes: List<List<MathPoint>> = emptyList()
) {
    @Serializable
    enum class Kind(val id: String) {
        @SerialName("image") IMAGE("image"),
        @SerialName("drawing") DRAWING("drawing")
    }
}
