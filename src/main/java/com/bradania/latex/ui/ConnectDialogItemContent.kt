package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import kotlin.Triple

internal class ConnectDialogItemContent(
    private val items: List<Any>,
    private val picked: MutableState<Triple<String, String, String>?>,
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
        if ((`$changed` and 6) == 0) tmp0_group =
            tmp0_group or (if ((`$composer`.changed(`$this$items`))) 4 else 2)

        if ((`$changed` and 48) == 0) tmp0_group =
            tmp0_group or (if ((`$composer`.changed(index))) 32 else 16)

        // Skip the row only when scope and index are both unchanged and recomposition is not
        // forced.
        if (`$composer`.shouldExecute((tmp0_group and 147) != 146, tmp0_group and 1)) {
            if (isTraceInProgress()) traceEventStart(
                802480018, tmp0_group, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )

            // Throws ClassCastException if the list holds anything other than CollectionChoice.
            val c = items.get(index) as CollectionChoice
            `$composer`.startReplaceGroup(1043303495)
            sourceInformation(`$composer`, "CN(c)*266@15012L15,265@14937L711:CiteViews.kt#d3ssr7")

            // Edition, library and collection id together identify a choice, so one collection id
            // under another library is a separate choice.
            val id = Triple(c.edition, c.library, c.collection.id)
            val rowModifier = Modifier.fillMaxWidth()

            sourceInformationMarkerStart(`$composer`, 726396013, "CC(remember):CiteViews.kt#9igjgp")
            // The click handler is rebuilt only when the id changes.
            val rowClickInvalid = `$composer`.changed(id)
            var rowClick = `$composer`.rememberedValue()
            if (rowClickInvalid || rowClick === Composer.Empty) {
                rowClick = ConnectDialogPickAction(id, picked)
                `$composer`.updateRememberedValue(rowClick)
            }
            val onRowClick = rowClick as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            // Nested collections are indented by their depth
            val modifier = rowModifier
                .clickable(onClick = onRowClick)
                .padding(start = (c.depth * 18).dp)
            val centerVertically = Alignment.CenterVertically

            sourceInformationMarkerStart(
                `$composer`, 844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
            )
            // Children are laid out from the start edge and centred vertically.
            val policy = rowMeasurePolicy(Arrangement.Start, centerVertically, `$composer`, 48)
            sourceInformationMarkerStart(
                `$composer`, -1159599143,
                "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
            )
            val compositeKeyHash = `$composer`.compositeKeyHashCode.hashCode()
            val currentCompositionLocalMap = `$composer`.currentCompositionLocalMap
            val materialized = `$composer`.materialize(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                `$composer`, -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
            )
            // Throws unless the composer's applier is an Applier.
            if (`$composer`.applier !is Applier<*>) {
                invalidApplier()
            }
            `$composer`.startReusableNode()
            // Creates a node while inserting; otherwise reuses the node already at this position.
            if (`$composer`.inserting) {
                `$composer`.createNode(constructor)
            } else {
                `$composer`.useNode()
            }
            val updater = Updater<ComposeUiNode>(`$composer`)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            // The modifier is set last, after the measure policy, locals and key hash it runs
            // alongside are in place.
            updater.set(materialized, ComposeUiNode.SetModifier)

            sourceInformationMarkerStart(`$composer`, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(
                `$composer`, 192696710,
                "C269@15267L15,269@15220L63,270@15366L10,270@15320L134,271@15539L10,271@15585L11,271@15491L123:CiteViews.kt#d3ssr7"
            )

            // Selection uses structural equality of the Triple, so a new Triple with equal parts
            // counts as picked.
            val selected = picked.value == id
            sourceInformationMarkerStart(`$composer`, -1933445502, "CC(remember):CiteViews.kt#9igjgp")
            val radioClickInvalid = `$composer`.changed(id)
            var radioClick = `$composer`.rememberedValue()
            if (radioClickInvalid || radioClick === Composer.Empty) {
                radioClick = ConnectDialogPickRadioAction(id, picked)
                `$composer`.updateRememberedValue(radioClick)
            }
            val onRadioClick = radioClick as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            RadioButton(
                selected,
                onRadioClick,
                null,
                false,
                null,
                null,
                `$composer`,
                0,
                60
            )
            // Weight 1f gives the name all leftover width and pushes the count to the end.
            Text(
                (c.collection.name),
                (with(rowScope) { Modifier.weight(1f) }),
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                (MaterialTheme.typography.bodyMedium.copy(textDirection = (contentText))),
                `$composer`,
                0,
                0,
                131068
            )
            // Paper count, in the muted variant colour.
            Text(
                ("${c.papers}"),
                null,
                (MaterialTheme.colorScheme.onSurfaceVariant),
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                (MaterialTheme.typography.labelMedium),
                `$composer`,
                0,
                0,
                131066
            )
            // Markers close in the reverse order they were opened; endNode closes the node begun
            // by startReusableNode.
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            `$composer`.endNode()
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            // Closes the group opened by startReplaceGroup above; they must stay paired.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Unchanged inputs: the existing row is kept and nothing below is run.
            `$composer`.skipToGroupEnd()
        }
    }
}
