package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Completion

// Content of a strip chip: the label in monospace, a retracted marker when needed,
// and the optional detail line below it.
@Composable
private fun StripChipContent(
    detail: String?,
    label: String,
    retracted: Boolean,
) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            if (retracted) {
                Spacer(Modifier.width(6.dp))
                RetractedChip(LocalTexts.current)
            }
        }
        if (detail != null) {
            // Direction follows the detail text's own content, so right-to-left text lays out
            // correctly.
            Text(
                detail,
                modifier = Modifier.widthIn(max = 260.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(textDirection = TextDirection.Content),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The completion suggestion chips. The chip at [highlighted] is marked, and picking a
 * chip passes its suggestion to [onPick].
 */
@Composable
private fun SuggestionStrip(
    list: List<Completion.Suggestion>,
    highlighted: Int,
    onPick: (Completion.Suggestion) -> Unit,
) {
    Strip {
        // Detail and note are joined with " · "; with neither present the chip gets no detail
        // line.
        list.forEachIndexed { index, suggestion ->
            val detail = listOfNotNull(suggestion.detail, suggestion.note)
                .joinToString(" · ")
                .takeUnless(String::isEmpty)
            // Keeps one lambda per suggestion across recompositions while onPick and suggestion
            // are unchanged.
            val onClick = remember(onPick, suggestion) { { onPick(suggestion) } }
            // A highlighted index outside the list marks no chip.
            StripChip(
                label = suggestion.label,
                detail = detail,
                highlighted = index == highlighted,
                retracted = suggestion.citation?.retracted == true,
                onClick = onClick,
            )
        }
    }
}

/**
 * The spelling fixes offered for [word].
 *
 * They are looked up again whenever the word changes; nothing is shown until the
 * lookup has returned.
 */
@Composable
private fun SpellingStrip(
    model: SpellModel,
    word: String,
    onFix: (String) -> Unit,
) {
    // Keyed on word so the fixes for a previous word are dropped at once and never shown while the
    // new lookup runs.
    val fixes = remember(word) { mutableStateOf<List<String>?>(null) }
    // A change of word cancels the running lookup and starts a new one.
    LaunchedEffect(word) { fixes.value = model.suggestions(word) }
    // Nothing is drawn until the lookup returns; an empty result still draws an empty strip.
    val list = fixes.value ?: return

    Strip {
        for (fix in list) {
            StripChip(
                label = fix,
                detail = null,
                highlighted = false,
                retracted = false,
                onClick = remember(onFix, fix) { { onFix(fix) } },
            )
        }
    }
}
