package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts

/** Close button of the plans dialog. */
@Composable
private fun PlansDialogCloseButton(onClick: () -> Unit, texts: Texts) {
    TextButton(onClick = onClick) { Text(texts.close) }
}

/**
 * Plan comparison table: Free / Pro / Compile+ columns, followed by optional notes.
 */
@Composable
fun PlanTable(
    ai: Boolean = false,     // show the formulas and AI-fix rows and the handwriting note
    bradania: Boolean = false // show the Bradania row and its note
) {
    val t = LocalTexts.current
    val head = listOf(t.planFree, "Pro", "Compile+‎")
    // Each row pairs a label with one cell per column of head, in the same order, so every value
    // list needs exactly three entries.
    val rows = buildList {
        add(t.rowEachCompile to listOf(t.seconds10, t.seconds60, t.seconds240))
        add(t.rowProjects to listOf(t.oneProject, "100", "300"))
        add(t.rowDaily to listOf(t.times300, t.times3000, t.times6000))
        if (bradania) add(t.planBradania to listOf("—", "○", "○"))
        add(t.planGit to listOf("—", "○", "○"))
        add(t.historyTitle to listOf("—", "○", "○"))
        // This row is always shown; only its label changes with ai.
        add((if (ai) t.planFormulas else t.planFormulasPictures) to listOf("—", "○", "○"))
        if (ai) add(t.planAiFix to listOf("—", "○", "○"))
        add(t.rowPriority to listOf("—", "—", "○"))
        add(t.planCoedit to listOf("—", "—", "○"))
    }
    // Notes appear in this order under the grid, so the Bradania note always comes before the
    // handwriting note.
    val notes = buildList {
        if (bradania) add(t.planBradaniaNote)
        if (ai) add(t.mathHandwritingWhere)
    }
    val featureStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    val cellStyle = MaterialTheme.typography.bodySmall
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        PlanGrid(head, rows, featureStyle, cellStyle)
        // With both flags false, nothing extra is composed, so spacedBy adds no trailing 10.dp gap
        // under the grid.
        if (notes.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                notes.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = cellStyle) }
            }
        }
    }
}
