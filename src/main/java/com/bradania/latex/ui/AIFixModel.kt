package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.Texts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Asks for fixes and, once they're applied, takes them back, one compile issue
 * at a time.
 */
class AIFixModel(
    private val ai: AIModel,
    private val session: ProjectSession,
    private val scope: CoroutineScope,
) {
    /**
     * Asking leads to Answered or Failed. Answered and Applied switch back and forth through apply
     * and undo.
     */
    sealed interface Phase {
        data object Asking : Phase
        data class Answered(val suggestion: AIFix.Suggestion) : Phase
        data class Applied(val suggestion: AIFix.Suggestion, val undo: List<AIFix.Change>) : Phase
        data class Failed(val message: String) : Phase
    }

    /** [sent] is the request's user text; [via] names where it went. */
    data class Entry(
        val phase: Phase,
        val sent: String,
        val via: String,
        /** The keeper that receives the data - set for a filed service. */
        val filing: String? = null,
        /** A reason an apply or undo refused to act. */
        val note: String? = null,
    )

    /** One entry per issue asked about. Each ask reads the files as they are at that
     *  moment, including a fix just applied to another issue. */
    val entries: SnapshotStateMap<CompileIssue, Entry> = mutableStateMapOf()

    private val asking = HashMap<CompileIssue, Job>()

    /**
     * Ask `route` for a fix for [issue].
     */
    fun ask(issue: CompileIssue, route: AIRoute, t: Texts) {
        val endpoint = (route as? AIRoute.OwnKey)?.endpoint
        val computer = if (route == AIRoute.OwnComputer) ai.computer else null
        /**
         * For any other route, no entry is created and nothing is cancelled.
         */
        if (endpoint == null && computer == null) return // only own key and own computer routes are handled here

        /**
         * There is at most one job per issue. A new ask cancels the previous one so its older
         * answer can't overwrite this one.
         */
        asking.remove(issue)?.cancel()
        // Less for a paired computer than for an own key.
        val budget = if (computer != null) FixHostJob.SOURCE_BUDGET else AIFix.SOURCE_BUDGET
        val request = AIFix.request(
            issue,
            session.files,
            session::text,
            session.main,
            session.config.compiler,
            session.compileLog,
            t.language.id,
            budget,
        )
        // For a filed service, note who receives the data.
        val provider = ai.settings.provider(ai.router.providers).takeIf { endpoint != null }
        val filing = provider?.filedService?.let { service ->
            t.aiFiling(service, provider.filingNumber ?: "")
        }
        // Shown before the answer arrives.
        val via = endpoint?.displayName
            ?: "${t.aiOwnComputer} · ${computer?.pairing?.computerName.orEmpty()}"
        entries[issue] = Entry(Phase.Asking, request.user, via, filing)
        asking[issue] = scope.launch {
            // For a paired computer, this is replaced by the name the answer reports.
            var answeredVia = via
            val phase = try {
                val raw =
                    if (computer != null) {
                        val answer = FixHostJob.ask(request) { computer.send("latex-fix", 1, it) }
                        answeredVia = "${t.aiOwnComputer} · ${answer.via}"
                        answer.text
                    } else if (endpoint != null) {
                        // Refuse an endpoint the router doesn't permit.
                        if (!ai.router.permits(endpoint)) throw OwnKeyClient.Failure.Refused
                        ai.client.complete(endpoint, request.aiRequest)
                    } else {
                        return@launch
                    }
                // A reply that doesn't parse fails.
                val answer = AIFix.answer(raw)
                if (answer == null) {
                    Phase.Failed(t.aiUnreadable)
                } else if (ai.router.withholds(raw)) {
                    // A reply the router withholds is not shown.
                    Phase.Failed(t.aiErrorRefused)
                } else {
                    Phase.Answered(AIFix.suggestion(answer, request, session::text))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job ends it, instead of being caught below and
                // recorded as a failure.
                throw e
            } catch (e: Exception) {
                Phase.Failed(ai.message(t, e))
            }
            // Don't bring back an entry that was cancelled while the answer was pending.
            ensureActive()
            // The lookup skips an entry that cancel or reset removed, so a late answer never
            // brings it back. The copy keeps filing and any note.
            entries[issue]?.let { entries[issue] = it.copy(phase = phase, via = answeredVia) }
        }
    }

    /** Forget the issue's entry and cancel its job. */
    fun cancel(issue: CompileIssue) {
        asking.remove(issue)?.cancel()
        entries.remove(issue)
    }

    /**
     * Apply an answered fix to the session. Opens the patch's file first, then
     * refuses (with a reason) if that file no longer reads as the model saw it.
     * Returns whether the files changed.
     */
    fun apply(issue: CompileIssue, t: Texts): Boolean {
        val entry = entries[issue] ?: return false
        val answered = entry.phase as? Phase.Answered ?: return false
        val suggestion = answered.suggestion
        val patch = suggestion.patch
        // The jump happens before the check, so the file is shown even when apply refuses.
        if (patch != null && patch.file != session.selected) session.jumpTo(patch.file, patch.startLine)

        // If this is null, the phase stays Answered with a note, so apply can be tried again
        // later.
        val undo = AIFix.changes(suggestion, session::text)?.let(::writeChanges)
        entries[issue] =
            if (undo == null) entry.copy(note = t.aiChanged)
            else entry.copy(phase = Phase.Applied(suggestion, undo), note = null)
        return undo != null
    }

    /** Take back an applied fix, provided nothing else has touched the file since. */
    fun undo(issue: CompileIssue, t: Texts) {
        val entry = entries[issue] ?: return
        val applied = entry.phase as? Phase.Applied ?: return
        // A successful undo goes back to Answered, so the same suggestion can be applied again.
        val undo = AIFix.undoing(applied.undo, session::text)?.let(::writeChanges)
        entries[issue] =
            if (undo == null) entry.copy(note = t.aiUndoChanged)
            else entry.copy(phase = Phase.Answered(applied.suggestion), note = null)
    }

    /**
     * Cancels every pending job before clearing, so none can write into the emptied map.
     */
    fun reset() {
        asking.values.forEach { it.cancel() }
        asking.clear()
        entries.clear()
    }

    /** Apply [changes] to the session files, one write per file - or leave
     *  them all untouched when any find stopped matching. */
    private fun writeChanges(changes: List<AIFix.Change>): List<AIFix.Change>? {
        // The return inside map leaves writeChanges itself. So if any file's text is missing or any find
        // no longer matches, nothing has been written yet and every file stays as it was.
        val done = changes.groupBy { it.file }.map { (file, group) ->
            val written = session.text(file)?.let { AIFix.apply(group, it) } ?: return null
            Triple(file, written.first, written.second)
        }
        // Writes happen only after every group has applied cleanly.
        done.forEach { (file, text, _) -> session.writeText(file, text) }
        // The per-file changes are returned together. The caller keeps them as the list that undo
        // takes back.
        return done.flatMap { it.third }
    }
}
