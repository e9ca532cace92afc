package com.bradania.latex.core

/** A catalogue file the reader found. */
class CatalogueFile(
    /** The edition it belongs to. */
    val edition: String,
    /**
     * An identity that changes when the catalogue's contents do, so the catalogue
     * itself only needs reading when this moves. Null when nothing cheaper than
     * reading is offered.
     */
    val stamp: String?,
    val read: () -> String?,
)
