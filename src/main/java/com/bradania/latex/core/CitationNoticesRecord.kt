package com.bradania.latex.core

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads and writes the stored notices to and from the settings data. It only
 * remembers them, leaving every rule about them to {@link CitationNotices}.
 */
class CitationNoticesRecord(private val store: SettingsStore) {

    /** Where the citation notices are stored. */
    object Keys {
        const val PROJECTS = "references.notices.projects"
        fun project(id: String) = "references.notices.project.$id"
    }


    /** The sorted ids of the projects with stored notices. */
    fun getProjects(): List<String> = store.string(Keys.PROJECTS)?.let { text ->
        runCatching {
            // Any malformed text or non-string element drops the whole list to empty rather than
            // failing.
            Json.parseToJsonElement(text).jsonArray.map { it.jsonPrimitive.content }
        }.getOrDefault(emptyList())
    } ?: emptyList()

    /** The stored notices for one project, or null when none are stored. */
    fun state(project: String): CitationNotices.ProjectState? =
        store.string(Keys.project(project))?.let { CitationNotices.ProjectState.decode(it) }

    /** Store or forget one project's notices, alongside the project set. */
    fun save(state: CitationNotices.ProjectState?, project: String) {
        val stored = getProjects()
        val projects = stored.toMutableSet()
        if (state != null) {
            val text = state.encode()
            // Skips the write when the encoded state is unchanged.
            if (store.string(Keys.project(project)) != text) {
                store.putString(Keys.project(project), text)
            }
            projects += project
        } else {
            store.putString(Keys.project(project), null)
            projects -= project
        }
        // The set is rebuilt in this order so the comparison below matches the stored list. A
        // stored list in any other order is rewritten once.
        val sorted = projects.sortedWith(::swiftOrder)
        // Write the project set only when it changed.
        if (sorted != stored) {
            store.putString(Keys.PROJECTS,
                JsonArray(sorted.map { JsonPrimitive(it) }).toString())
        }
    }

    /** Forget the notices of every project that is not in [ids]. */
    fun keep(ids: Set<String>) {
        // Each save reads the project set again, so removing projects one by one leaves it
        // consistent.
        getProjects().forEach { if (it !in ids) save(null, it) }
    }

    /** The alerts held for the projects, with the project each one belongs to. */
    fun alerts(): List<Pair<String, CitationNotices.Alert>> {
        val pairs = getProjects().flatMap { project ->
            (state(project)?.alerts ?: emptyList()).map { project to it }
        }
        return CitationNotices.ordered(pairs)
    }

    /** Work out the citation notices the scanned projects are due and record them;
     *  projects missing from the list are forgotten. */
    fun look(
        projects: List<Pair<String, CitedMarks.Scanned?>>,
        snapshot: CatalogSnapshot, now: Instant,
    ) {
        val targets = snapshot.catalogues.map { it.edition }
        for ((project, scanned) in projects) {
            if (scanned == null) continue
            val noticed = Citations.notices(
                scanned.cited, Citations.firstEntries(scanned.bib), snapshot.resolver)
            save(CitationNotices.looked(state(project), noticed, targets, now), project)
        }
        // This runs after the loop, so a project whose scan was null keeps its previous notices.
        // Only projects absent from the list are forgotten.
        keep(projects.map { it.first }.toSet())
    }

    /** Mark the given notices as seen. */
    fun seen(project: String, ids: List<String>) {
        save(CitationNotices.seen(state(project), ids), project)
    }

    /** Remove one notice from a project. */
    fun dismiss(project: String, alert: String) {
        val state = state(project) ?: return
        // A state left with no alerts is still saved, not forgotten.
        save(state.copy(alerts = state.alerts.filterNot { it.id == alert }), project)
    }

    /** Record that a notice was shown; false when it is missing or was already
     *  shown. */
    fun noteShown(project: String, alert: String): Boolean {
        val state = state(project) ?: return false
        // Returns false unless some alert with this id is still unshown. Every alert with that id
        // is then marked.
        if (state.alerts.none { it.id == alert && !it.shown }) return false
        save(state.copy(alerts = state.alerts.map {
            if (it.id == alert) it.copy(shown = true) else it }), project)
        return true
    }
}
