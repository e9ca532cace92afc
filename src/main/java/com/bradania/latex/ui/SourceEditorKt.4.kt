package com.bradania.latex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.MathRegions

/** Reads the spelling strip's list of replacement suggestions. */
private fun suggestionsOf(state: MutableState<List<String>>) = state.value

/**
 * The spelling strip's content: one chip per replacement for the flagged
 * word (tapping one hands it to [onPick]), or a muted note that nothing
 * is offered.
 */
@Composable
internal fun SpellingStripContent(
    suggestions: List<String>,
    onPick: (String) -> Unit,
) {
    // An empty list shows the note instead of leaving an empty strip.
    if (suggestions.isEmpty()) {
        Text(
            text = LocalTexts.current.spellNoSuggestions,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        for (option in suggestions) {
            // Each chip's lambda captures its own option, so a tap passes the word on that chip.
            StripChip(label = option, detail = null, selected = false, onClick = { onPick(option) })
        }
    }
}

// ---- Rendered math preview ------------------------------------------------

/**
 * A rendered view of the math expression the caret is currently inside.
 * Shows nothing when the extracted formula is blank.
 */
@Composable
private fun MathPreview(
    region: MathRegions.Region,
    text: String,
    session: ProjectSession,
    renderer: MathRenderer,
) {
    // Keyed on the index as well as the region and text, so a changed index reruns the formula
    // extraction with its new math definitions even when the text is untouched.
    val formula = remember(session.index, region, text) {
        MathRegions.formula(text, region, session.index.mathDefinitions)
    }
    // A blank formula draws no surface at all, so no empty band appears.
    if (formula.isBlank()) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 1.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp, max = 140.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            renderer.Formula(
                latex = formula,
                display = region.display,
                modifier = Modifier.fillMaxWidth(),
                fallback = { CircularProgressIndicator() },
            )
        }
    }
}

private fun setIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setMutableInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDialog(state: MutableState<EditorDialog>, dialog: EditorDialog) {
    state.value = dialog
}

private fun setLayoutResult(state: MutableState<TextLayoutResult?>, result: TextLayoutResult?) {
    state.value = result
}

private fun setSuggestions(state: MutableState<List<String>>, suggestions: List<String>) {
    state.value = suggestions
}
