package com.bradania.latex.core

/**
 * A ready-to-fill LaTeX project. The PROJECT FILE is the template's `main`;
 * the remaining `files` are companions the project needs (for example a
 * bibliography).
 */
data class ProjectTemplate(
    val id: String,
    /** Project file of the template — becomes the new project's `main`. */
    val main: String,
    /** Every file laid down into the project, `main` included, in order. */
    val files: List<String>,
    /** Language tag (or "" when untagged) → display name. */
    val names: Map<String, String> = emptyMap(),
    /** Language tag (or "" when untagged) → short description. */
    val summaries: Map<String, String> = emptyMap(),
    /** Optional grouping label used to cluster related templates. */
    val group: String? = null,
    /** Optional document class named by the manifest's `class` key. */
    val documentClass: String? = null,
)
