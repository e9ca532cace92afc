package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.CitationNotices
import com.bradania.latex.core.CitationNoticesRecord
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The citation alerts of the library: notices (retractions, concerns, corrections) found in the
 * Bradania catalog for papers the projects cite, kept in [CitationNoticesRecord].
 */
class CitationAlertsModel(
    private val bradania: BradaniaModel,
    prefs: Prefs,
    private val now: () -> Instant = { Instant.now() },
) {
    private val record = CitationNoticesRecord(prefs)

    /** One standing alert, with the project it belongs to and the paper's title when known. */
    class Shown(
        val projectId: String,
        val project: Project,
        val alert: CitationNotices.Alert,
        val title: String?,
    )

    var alerts by mutableStateOf<List<Shown>>(emptyList())
        private set

    /** Bumped on each return to the foreground, so the library looks again. */
    var resumes by mutableIntStateOf(0)
        private set

    fun resumed() {
        resumes++
    }

    /** Scans the projects against the current catalog and rebuilds [alerts]. */
    suspend fun look() {
        if (!bradania.enabled) {
            alerts = emptyList()
            return
        }
        val snapshot = bradania.snapshot
        alerts = withContext(Dispatchers.IO) {
            val byId = bradania.projects().mapNotNull { p ->
                ProjectConfig.read(p.dir)?.localID?.let { it to p }
            }.toMap()
            record.look(byId.map { (id, p) -> id to bradania.scan(p.dir) }, snapshot, now())
            record.alerts().mapNotNull { (id, alert) ->
                byId[id]?.let { Shown(id, it, alert, snapshot.paper(alert.ref)?.paper?.title) }
            }
        }
    }

    fun dismiss(shown: Shown) {
        record.dismiss(shown.projectId, shown.alert.id)
        alerts = alerts.filterNot { it.projectId == shown.projectId && it.alert.id == shown.alert.id }
    }

    /** Records that [shown] was on screen. */
    suspend fun noteShown(shown: Shown) {
        withContext(Dispatchers.IO) { record.noteShown(shown.projectId, shown.alert.id) }
    }

    /** Whether [project] has a standing alert. */
    fun marks(project: Project): Boolean = alerts.any { it.project == project }
}
