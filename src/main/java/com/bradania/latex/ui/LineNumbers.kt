package com.bradania.latex.ui

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.bradania.latex.core.LineIndex

/**
 * Groups the line index with the measurer, text style and width for line numbers.
 */
private class LineNumbers(val lines: LineIndex, val measurer: TextMeasurer, val style: TextStyle, val width: Dp)
