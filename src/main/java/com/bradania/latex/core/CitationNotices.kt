package com.bradania.latex.core

import com.bradania.family.Paper
import com.bradania.family.PaperRef
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps track of a project's citation notices: the editions checked so far, the notice ids
 * already told, and the alerts still standing.
 *
 * The only clock it reads is the one it is handed.
 */
object CitationNotices {

    /**
     * A raised notice, standing until its paper's edition is checked without it or it is seen.
     */
    data class Alert(
        val ref: PaperRef,
        val kind: Paper.Notice.Kind,
        /** The key of the noticed citation. */
        val key: String,
        /** When it was raised; [looked] and the encoder keep it to the second. */
        val at: Instant,
        /** Whether it has been shown. */
        val shown: Boolean = false,
    ) {
        /**
         * Two alerts with the same paper and kind share this id, so seen drops both.
         */
        val id: String get() = id(ref, kind)
    }

    /**
     * A project's notice state: the [editions] checked so far, the notice ids [told] and the
     * standing [alerts].
     */
    data class ProjectState(
        val editions: List<String> = emptyList(),
        val told: List<String> = emptyList(),
        val alerts: List<Alert> = emptyList(),
    ) {

        /** Encodes as JSON text. */
        fun encode(): String = toJson().toString()

        /** The JSON form, with keys sorted. */
        fun toJson(): JsonObject = JsonObject(
            sortedMapOf(
                "alerts" to JsonArray(
                    alerts.map { a ->
                        JsonObject(
                            sortedMapOf(
                                "at" to JsonPrimitive(a.at.truncatedTo(ChronoUnit.SECONDS).toString()),
                                "key" to JsonPrimitive(a.key),
                                "kind" to JsonPrimitive(a.kind.wire),
                                "ref" to JsonPrimitive(a.ref.toString()),
                                "shown" to JsonPrimitive(a.shown),
                            ),
                        )
                    },
                ),
                "editions" to JsonArray(editions.map { JsonPrimitive(it) }),
                "told" to JsonArray(told.map { JsonPrimitive(it) }),
            ),
        )

        companion object {
            // Any failure inside of, such as a missing field, an unknown kind or a bad ref, yields
            // null instead of an exception.
            fun decode(text: String): ProjectState? = jsonObjectOf(text)?.let { runCatching { of(it) }.getOrNull() }

            // Throws on a missing list or alert field. A missing shown reads as false, and kind
            // must equal some kind's wire name exactly.
            fun of(o: JsonObject) = ProjectState(
                editions = o.getValue("editions").jsonArray.map { it.jsonPrimitive.content },
                told = o.getValue("told").jsonArray.map { it.jsonPrimitive.content },
                alerts = o.getValue("alerts").jsonArray.map { el ->
                    val j = el.jsonObject
                    Alert(
                        ref = j.string("ref")?.let { PaperRef.parse(it) } ?: error("not a paper ref"),
                        kind = Paper.Notice.Kind.entries.first { it.wire == j.string("kind") },
                        key = j.string("key") ?: error("no key"),
                        at = instantOf(j.string("at")) ?: error("no time"),
                        shown = j["shown"]?.jsonPrimitive?.boolean ?: false,
                    )
                },
            )
        }
    }

    /** The kind's name as written in ids and JSON. */
    val Paper.Notice.Kind.wire: String get() = name.lowercase(Locale.ROOT)

    /** Identifies a notice by its paper and kind. */
    fun id(ref: PaperRef, kind: Paper.Notice.Kind): String = "$ref#${kind.wire}"

    /** Sorts by finding kind, newest first within a kind, then by the pair's label and alert id. */
    fun ordered(alerts: List<Pair<String, Alert>>): List<Pair<String, Alert>> = alerts.sortedWith(
        compareBy<Pair<String, Alert>> { Citations.Finding.Kind.of(it.second.kind).ordinal }.then(compareByDescending { it.second.at })
            .thenComparator { a, b -> swiftOrder(a.first, b.first).takeIf { it != 0 } ?: swiftOrder(a.second.id, b.second.id) },
    )

    /**
     * Folds a pass over [editions] into [state]: alerts of checked editions that were not noticed
     * again are dropped, and each notice not told before whose paper's edition was already known
     * raises an alert.
     */
    fun looked(
        state: ProjectState?,
        noticed: List<Citations.Noticed>,
        editions: List<String>,
        now: Instant,
    ) : ProjectState {
        val base = state ?: ProjectState()
        // Kept as a set so a notice repeated within one pass raises at most one alert.
        val told = base.told.toMutableSet()
        val checked = editions.toSet()
        // Alerts of checked editions survive only if their id is in this set.
        val noticedIds = noticed.mapTo(HashSet()) { id(it.paper.ref, it.notice.kind) }
        // What a checked edition did not repeat has been resolved; alerts of editions not checked
        // this pass are kept.
        val alerts = base.alerts.filterTo(ArrayList()) { it.ref.edition !in checked || it.id in noticedIds }
        for (n in noticed) {
            val key = n.key
            val id = id(n.paper.ref, n.notice.kind)
            // The id is added to told even when its edition is new, so a first pass over an
            // edition only records its notices and raises no alerts. The edition test uses
            // base.editions, which does not yet include this pass's editions.
            if (told.add(id) && n.paper.edition in base.editions) {
                // Truncated to the second so that an encode and decode round trip gives an equal
                // state.
                alerts += Alert(n.paper.ref, n.notice.kind, key, now.truncatedTo(ChronoUnit.SECONDS))
            }
        }
        // Kept alerts come first in their old order, then new ones in noticed order. Editions and
        // told are deduplicated and sorted by swiftOrder.
        return ProjectState(
            editions = (base.editions + checked).distinct().sortedWith { a, b -> swiftOrder(a, b) },
            told = told.sortedWith { a, b -> swiftOrder(a, b) },
            alerts = alerts,
        )
    }

    /** Marks [ids] as told and drops their alerts. */
    fun seen(state: ProjectState?, ids: List<String>): ProjectState {
        // A null state counts as empty.
        val base = state ?: ProjectState()
        // Ids are told even when no alert stands for them.
        val said = ids.toSet()
        return base.copy(
            told = (base.told + said).distinct().sortedWith { a, b -> swiftOrder(a, b) },
            alerts = base.alerts.filter { it.id !in said },
        )
    }

    /** The notice ids of those [findings] that carry both a notice and a paper ref. */
    fun ids(findings: List<Citations.Finding>): List<String> =
        findings.mapNotNull { f -> f.kind.notice?.let { n -> f.ref?.let { id(it, n) } } }
}
