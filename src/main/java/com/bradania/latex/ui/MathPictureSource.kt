package com.bradania.latex.ui

/** A picture source: [kind] says which one it is, and [pick] opens it. */
class MathPictureSource(val kind: Kind, val pick: () -> Unit) {
    /** Which kind of source [pick] opens. */
    enum class Kind { CAMERA, PHOTOS, FILES, CLIPBOARD }
}
