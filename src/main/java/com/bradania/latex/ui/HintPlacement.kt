package com.bradania.latex.ui

/**
 * BELOW_END sits under the anchor, aligned to its end edge.
 */
enum class HintPlacement {
    BELOW_END,

    // Centred on the anchor, a little below its top edge.
    TOP_INSIDE,
}
