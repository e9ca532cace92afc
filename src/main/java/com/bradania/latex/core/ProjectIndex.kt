package com.bradania.latex.core

/**
 * Everything the editor extracts from a project's files: include order,
 * sectioning, labels, cite keys, command names. Pure data, produced by
 * [ProjectIndexer].
 */
class ProjectIndex(
    val files: List<String> = emptyList(),
    val labels: List<Label> = emptyList(),
    val bibliography: List<BibEntry> = emptyList(),
    /** Every parsed bibliography entry, duplicate keys included. */
    val bibEntries: List<BibEntry> = bibliography,
    val commands: List<CommandDef> = emptyList(),
    val environments: List<String> = emptyList(),
    val outline: List<OutlineItem> = emptyList(),
    val citations: List<String> = emptyList(),
) {
    /**
     * Built once on first read: the non-null definitions, duplicates by text dropped, joined with
     * no separator.
     */
    val mathDefinitions: String by lazy {
        commands.mapNotNull { it.definition }.distinct().joinToString("")
    }

    companion object {
        /**
         * All lists empty, so mathDefinitions is the empty string.
         */
        val EMPTY = ProjectIndex()
    }
}
