package com.bradania.latex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.Completion
import com.bradania.latex.core.SpellCheck

private fun readNullableInt(state: MutableState<Int?>): Int? = state.value

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun acceptSuggestion(value: TextFieldValue, session: ProjectSession, suggestion: Completion.Suggestion) {
    val (text, cursor) = suggestion.apply(value.text)
    session.edit(TextFieldValue(text, TextRange(cursor)))
    // Only runs when both a citation and its source are present, and only after the edit is
    // applied.
    suggestion.citation?.let { suggestion.citationSource?.picked(it) }
}

private fun readDialog(state: MutableState<EditorDialog>): EditorDialog = state.value

// Key handling for the completion popup; returns true when the key is consumed.
private fun handleKey(
    popupOpen: Boolean,
    suggestions: List<Completion.Suggestion>,
    context: Completion.Context?,
    dismissedAt: MutableState<Int?>,
    active: MutableState<Boolean>,
    index: MutableIntState,
    value: TextFieldValue,
    session: ProjectSession,
    key: Key?,
    ctrl: Boolean,
): Boolean {
    // Checked before popupOpen so Ctrl+Space can clear the dismissal even while the popup is
    // closed.
    if (ctrl && key == Key.Spacebar) {
        writeNullableInt(dismissedAt, null)
        return true
    }
    if (!popupOpen) return false
    when (key) {
        Key.DirectionDown -> { index.intValue = (index.intValue + 1) % suggestions.size; active.value = true; return true }
        // Adding size before the modulo keeps the index non-negative, e.g. index 0 with 5
        // suggestions gives (0 - 1 + 5) % 5 = 4.
        Key.DirectionUp -> { index.intValue = (index.intValue - 1 + suggestions.size) % suggestions.size; active.value = true; return true }
        Key.Tab -> { acceptSuggestion(value, session, suggestions[index.intValue]); return true }
        // Enter accepts only after the arrow keys have set active. Otherwise it falls through to
        // return false, so the key still reaches the text field.
        Key.Enter, Key.NumPadEnter -> if (active.value) { acceptSuggestion(value, session, suggestions[index.intValue]); return true }
        // Stores the completion start as the dismissed position.
        Key.Escape -> { dismissedAt.value = context?.start; return true }
    }
    return false
}

private fun applySpellFix(session: ProjectSession, word: SpellCheck.Word, fix: String) {
    session.replace(word.start, word.end, fix)
}
