package com.bradania.latex.ui

/**
 * One way to bring an image into the project. [kind] tells where the picker is presented;
 * [pick] launches it.
 */
class ImageSource(val kind: Kind, val pick: () -> Unit) {

    /** Where the picker is presented. */
    enum class Kind { PHOTOS, FILES }
}
