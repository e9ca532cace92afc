package com.bradania.latex.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Parses the catalogue of ready-made document templates bundled under
 * `templates/`.
 *
 * The catalogue is `templates/templates.json`: a JSON array (or an object whose
 * `templates` is such an array or an object keyed by id) of
 *
 *     { "id": "paper",                   // folder under templates/
 *       "name":    { "de": "Wissenschaftlicher Artikel", "en": "…" },
 *       "summary": { "de": "…", "en": "…" },   // optional picker description
 *       "group":   "Dissertation/Thesis",       // optional picker cluster
 *       "main":    "main.tex",             // compilable project file
 *       "files":   ["main.tex", "references.bib"] }
 *
 * `main`/`mainFile` and `files` may be omitted: when absent `main`
 * falls back to `main.tex` (or the first `.tex`) and the file list comes from
 * the bundle's template-file index, so a template can be added as a plain
 * folder without touching the manifest.
 * File paths are relative to `templates/<id>/`.
 */
object ProjectTemplates {

    const val ROOT = "templates"
    const val MANIFEST = "$ROOT/templates.json"
    const val INDEX = "$ROOT/files.txt"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun load(read: (String) -> ByteArray?): List<ProjectTemplate> {
        // A missing, unreadable or unparsable manifest yields an empty catalogue instead of an
        // error.
        val manifest = runCatching { read(MANIFEST) }.getOrNull() ?: return emptyList()
        val root = runCatching { json.parseToJsonElement(manifest.decodeToString()) }.getOrNull()
            ?: return emptyList()

        // The index is optional; without it, entries lacking `files` end up with no files and are
        // dropped.
        val indexed = runCatching { read(INDEX) }.getOrNull()?.decodeToString()
            ?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

        val entries: List<JsonElement> = when (root) {
            is JsonArray -> root
            is JsonObject -> when (val templates = root["templates"]) {
                is JsonArray -> templates
                is JsonObject -> templates.map { (id, body) ->
                    val obj = body as? JsonObject ?: emptyMap()
                    // The object key overrides any `id` in the body; a non-object body becomes an
                    // entry holding only that id.
                    JsonObject(obj + ("id" to JsonPrimitive(id)))
                }
                else -> emptyList()
            }
            else -> emptyList()
        }

        return entries.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            val id = o.string("id") ?: o.string("folder") ?: return@mapNotNull null
            // Ids that are empty, absolute or contain `..` are rejected so `templates/<id>/` stays
            // inside the bundle.
            if (id.isEmpty() || id.contains("..") || id.startsWith("/")) return@mapNotNull null

            // An explicit `files` array wins even when empty; otherwise index lines such as
            // `paper/main.tex` become `main.tex` for id `paper`.
            val files = (o["files"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            } ?: indexed.filter { it.startsWith("$id/") }.map { it.removePrefix("$id/") }
            val safeFiles = files.filter { it.isNotEmpty() && !it.contains("..") && !it.startsWith("/") }
            // A template with no usable file is left out.
            if (safeFiles.isEmpty()) return@mapNotNull null

            // Without a manifest entry, `main.tex` is preferred over the first listed `.tex`; with
            // no `.tex` at all the template is dropped.
            val main = o.string("main") ?: o.string("mainFile")
                ?: if ("main.tex" in safeFiles) "main.tex" else safeFiles.firstOrNull { it.endsWith(".tex") }
                ?: return@mapNotNull null

            ProjectTemplate(
                id = id, main = main, files = safeFiles,
                names = (o["name"] ?: o["title"]).localized(),
                summaries = (o["summary"] ?: o["description"]).localized(),
                group = o.string("group"),
                documentClass = o.string("class"),
            )
        }
    }

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()

    /**
     * A plain string is stored under the untagged key ""; non-string values inside a language
     * object are skipped.
     */
    private fun JsonElement?.localized(): Map<String, String> = when (this) {
        is JsonPrimitive -> contentOrNull?.let { mapOf("" to it) } ?: emptyMap()
        is JsonObject -> mapNotNull { (tag, value) ->
            (value as? JsonPrimitive)?.contentOrNull?.let { tag to it }
        }.toMap()
        else -> emptyMap()
    }

    /** Pick the best localized text for [language]: exact tag → base tag → English → untagged → any. */
    fun pick(texts: Map<String, String>, language: AppLanguage): String? =
        texts[language.id]
            ?: texts[language.id.substringBefore('-')]
            ?: texts["en"]
            ?: texts[""]
            ?: texts.values.firstOrNull()

    /** Resolves a template's files from its bundle folder; unreadable files are skipped. */
    fun files(template: ProjectTemplate, read: (String) -> ByteArray?): Map<String, ByteArray> =
        template.files.mapNotNull { file ->
            runCatching { read("$ROOT/${template.id}/$file") }.getOrNull()?.let { file to it }
        }.toMap()
}
