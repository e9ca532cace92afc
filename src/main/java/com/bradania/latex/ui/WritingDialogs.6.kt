package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.WordCount
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WordCountDialog(session: ProjectSession, onDismiss: () -> Unit) {
    val texts = localTexts.current
    // Per-file counts are computed off the main thread; null while still counting.
    val counts by produceState<List<Pair<String, WordCount>>?>(null) {
        // With no keys, this runs once while the dialog stays open, so a different session passed
        // in later is not recounted.
        value = withContext(Dispatchers.Default) { countWordsByFile(session) }
    }
    val locale = texts.locale
    // The formatter is rebuilt only when the locale changes, so grouping separators follow the UI
    // language.
    val nf = remember(locale) { NumberFormat.getIntegerInstance(texts.locale) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(texts.close) } },
        title = { Text(texts.wordCount) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Copied to a local so the delegated state can be smart-cast after the null check.
                val results = counts
                if (results == null) {
                    SmallSpinner()
                } else {
                    // Totals are summed across all files; an empty list yields WordCount()
                    // unchanged.
                    val total = results.fold(WordCount()) { acc, (_, wc) -> acc + wc }
                    Text(texts.wcProject, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    // Only the overall word total is bold; the rows after it count structures
                    // rather than words.
                    listOf(
                        Triple(texts.wcText, total.textWords, false),
                        Triple(texts.wcHeaders, total.headerWords, false),
                        Triple(texts.wcOther, total.otherWords, false),
                        Triple(texts.wcTotal, total.words, true),
                        Triple(texts.wcHeadings, total.headers, false),
                        Triple(texts.wcFloats, total.floats, false),
                        Triple(texts.wcInlineMath, total.inlineMath, false),
                        Triple(texts.wcDisplayMath, total.displayMath, false),
                    ).forEach { (label, value, bold) ->
                        CountRow(label, nf.format(value), bold)
                    }
                    // With a single file the breakdown would only repeat the project figures, so
                    // it is shown only for two or more files.
                    if (results.size > 1) {
                        Spacer(Modifier.height(10.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(10.dp))
                        Text(texts.wcByFile, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(6.dp))
                        results.forEach { (name, wc) ->
                            CountRow(name.ltr(), nf.format(wc.textWords), false)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Footer(texts.wcRules)
                }
            }
        },
    )
}
