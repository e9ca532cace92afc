package com.bradania.latex.core

import kotlin.math.max
import kotlinx.serialization.Serializable

/** Aggregate reference-management profile; holds counts only, never keys or titles. */
@Serializable
data class ReferenceHabits(
    val linked: Boolean,
    val cited: Int,
    val entries: Int,
    val origin: BibOrigin,
) {
    companion object {
        fun of(linked: Boolean, citedKeys: Int, bibEntries: List<BibEntry>) = ReferenceHabits(
            linked = linked,
            cited = citedKeys,
            entries = bibEntries.size,
            origin = BibOrigin.of(bibEntries),
        )

        /** Growth in cited count since [before]; 0 when there is no earlier profile or either side is linked. */
        fun added(before: ReferenceHabits?, now: ReferenceHabits): Int {
            if (before == null || before.linked || now.linked) return 0
            // A drop in citations counts as no growth: 12 before and 9 now gives 0, while 9 before
            // and 12 now gives 3.
            return max(0, now.cited - before.cited)
        }
    }
}
