package com.bradania.latex.core.coedit

/** Purpose of a message; [wire] is its name on the wire. */
enum class CoeditPurpose(val wire: String) {
    FRAME("frame"),

    CHECKPOINT("checkpoint"),

    BLOB("blob"),

    /**
     * Wire names are hyphenated, so they are not the lowercased constant names.
     */
    BLOB_NAME("blob-name"),

    PRESENCE("presence"),
}
