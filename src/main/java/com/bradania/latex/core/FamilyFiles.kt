package com.bradania.latex.core

/**
 * Where the reader keeps things, so that what reads it works from plain files.
 *
 * Catalogues arrive as files, and the inbox is a directory an editor drops a file into.
 */
interface FamilyFiles {

    /** The catalogue files available. */
    fun catalogues(): List<CatalogueFile>

    /** Inbox entries an editor has offered that have not been consumed yet. */
    fun inbox(): List<InboxEntry>

    /** Removes the entry from the inbox. */
    fun consume(entry: InboxEntry)

    /** Writes [text] to the file [name]; null removes it. */
    fun write(name: String, text: String?)

    /** The contents of the file [name]. */
    fun read(name: String): String?
}
