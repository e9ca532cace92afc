package com.bradania.latex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.bradania.family.Paper
import com.bradania.latex.core.BradaniaPaper
import com.bradania.latex.core.Texts

internal class CiteDialogItemContent(
    private val items: List<Any>,
    private val refsInlined: ProjectReferences,
    private val textsInlined: Texts,
    private val onDismissInlined: () -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty flags: whether the scope and the index changed since the last composition
        var tmp0_group = `$changed`
        // Ask the composer only when the caller left this input's change bits unset.
        if ((`$changed` and 6) == 0) tmp0_group =
            tmp0_group or (if ((`$composer`.changed(`$this$items`))) 4 else 2)

        if ((`$changed` and 48) == 0) tmp0_group =
            tmp0_group or (if ((`$composer`.changed(index))) 32 else 16)

        // Skip the row only when scope and index are both unchanged and recomposition is not
        // forced.
        if (`$composer`.shouldExecute((tmp0_group and 147) != 146, tmp0_group and 1)) {
            if (isTraceInProgress()) traceEventStart(
                802480018, tmp0_group,
                -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )

            // Throws ClassCastException if the list holds anything other than BradaniaPaper.
            val paper = items.get(index) as BradaniaPaper
            `$composer`.startReplaceGroup(-1714330441)
            sourceInformation(`$composer`, "CN(p)*90@4661L29,90@4702L37,90@4622L118,91@4769L19:CiteViews.kt#d3ssr7")

            val my = refsInlined.keyOf(paper)
            val theirs = textsInlined

            sourceInformationMarkerStart(`$composer`, -2133509853, "CC(remember):CiteViews.kt#9igjgp")
            // Rebuilt when refs, paper or onDismiss change, so a reused row never cites a stale
            // paper or calls an old dismiss.
            val firstInvalid = `$composer`.changedInstance(refsInlined) or
                    `$composer`.changedInstance(paper) or
                    `$composer`.changed(onDismissInlined)
            var firstValue = `$composer`.rememberedValue()
            // Composer.Empty marks a slot that has never been filled, as on first composition.
            if (firstInvalid || firstValue === Composer.Empty) {
                firstValue = CiteDialogCiteAndDismiss(refsInlined, paper, onDismissInlined)
                `$composer`.updateRememberedValue(firstValue)
            }
            val first = firstValue as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            // Remembered slots are matched by position, so this must always follow the first one
            // in the same order.
            sourceInformationMarkerStart(`$composer`, -2133508533, "CC(remember):CiteViews.kt#9igjgp")
            val secondInvalid = `$composer`.changedInstance(refsInlined) or
                    `$composer`.changedInstance(paper) or
                    `$composer`.changed(onDismissInlined)
            var secondValue = `$composer`.rememberedValue()
            if (secondInvalid || secondValue === Composer.Empty) {
                secondValue = CiteDialogHighlightAndDismiss(refsInlined, paper, onDismissInlined)
                `$composer`.updateRememberedValue(secondValue)
            }
            val second = secondValue as (Paper.Highlight) -> Unit
            sourceInformationMarkerEnd(`$composer`)

            PaperRow(
                paper,
                my,
                theirs,
                first,
                second,
                `$composer`,
                (BradaniaPaper.`$stable` or (Texts.`$stable` shl 6))
            )
            // A divider follows every row, the last one included.
            HorizontalDivider(null, 0f, 0L, `$composer`, 0, 7)
            // Closes the group opened by startReplaceGroup above; they must stay paired.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
