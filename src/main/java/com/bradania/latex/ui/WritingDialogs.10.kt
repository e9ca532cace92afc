package com.bradania.latex.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.latex.core.ProjectTemplate
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.Texts
import com.bradania.latex.core.WordCount
import kotlin.Pair

/**
 * The click handler reads state when clicked, not when composed, so this one button both closes an
 * open licence and dismisses the dialog.
 */
@Composable
private fun licencesCloseButton(
    onDismiss: () -> Unit,
    state: MutableState<Licence?>,
    texts: Texts,
) {
    TextButton(
        onClick = {
            // An open licence is closed first; otherwise the whole dialog is dismissed.
            if (selectedLicence(state) != null) {
                setLicence(state, null)
            } else {
                onDismiss()
            }
        },
    ) {
        Text(texts.close)
    }
}

/**
 * Null clears the chosen figure file.
 */
private fun setFigureFile(state: MutableState<Pair<String, ByteArray>?>, pair: Pair<String, ByteArray>?) {
    state.value = pair
}

private fun setFigureString(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFigureString2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFigureString3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFigureString4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTableFound(state: MutableState<Tabular?>, tabular: Tabular?) {
    state.value = tabular
}

private fun setTableSize(
    state: MutableState<Pair<Int, Int>>,
    pair: Pair<Int, Int>,
) {
    state.value = pair
}

/**
 * Null is returned unchanged, so callers must treat it apart from an empty list.
 */
private fun wordCountsOf(state: State<List<Pair<String, WordCount>>?>): List<Pair<String, WordCount>>? = state.value

private fun setTemplate(state: MutableState<ProjectTemplate?>, template: ProjectTemplate?) {
    state.value = template
}

private fun setTemplateString(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTemplateString2(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Null means no licence is open; the close button checks this to choose between going back and
 * dismissing.
 */
private fun setLicence(state: MutableState<Licence?>, licence: Licence?) {
    state.value = licence
}
