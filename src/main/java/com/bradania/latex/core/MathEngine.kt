package com.bradania.latex.core

/** The math recognition engines and their stable raw values. */
enum class MathEngine(val id: String) {
    /** Local: the on-device model for math. */
    DEVICE("device"),
    COMPUTER("computer"),
    /** Ask a hosted model with your own key. */
    OWN_KEY("ownKey"),
    /**
     * The ids are the stable raw values; they do not follow constant names.
     */
    MATHPIX("mathpix")
}
