package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.Texts
import java.time.Instant

/**
 * Draws one history row: the version's time, its origin below, then a divider.
 */
private class HistoryItemContent(
    private val items: List<FileVersion>,
    private val shown: MutableState<FileVersion?>,
    private val texts: Texts
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

        val version = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { shown.value = version }
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = com.bradania.latex.ui.dateTime(
                    texts,
                    Instant.ofEpochSecond(version.at)
                ),
                style = MaterialTheme.typography.bodyLarge
            )
            com.bradania.latex.ui.Footer(com.bradania.latex.ui.origin(texts, version.origin))
        }

        // The divider follows the Column, so it lies outside the clickable area.
        HorizontalDivider()
    }
}
