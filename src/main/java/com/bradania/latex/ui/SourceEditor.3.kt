package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

// Draws the numbers of the source lines visible between `from` and `to`, right-aligned
// in a column of `n.width`, on the baseline of each line's first layout row.
private fun DrawScope.drawLineNumbers(
    n: LineNumbers, layout: TextLayoutResult, textTop: Float, from: Float, to: Float
) {
    val textLength = layout.layoutInput.text.length
    // Starts at the source line holding the first character of the topmost visible row; the offset
    // is clamped to 0 because `from` can lie above the text.
    var line = n.lines.line(
        layout.getLineStart(layout.getLineForVerticalPosition((from - textTop).coerceAtLeast(0f)))
    )
    val right = n.width.toPx()
    while (line <= n.lines.count) {
        val start = n.lines.start(line)
        // A line starting past the end of the text has no layout row, so drawing stops there.
        if (start > textLength) break
        val row = layout.getLineForOffset(start)
        // Rows are in order, so the first one starting below `to` ends the visible range.
        if (layout.getLineTop(row) + textTop > to) break
        val number = n.measurer.measure(text = line.toString(), style = n.style)
        // Aligning the number's first baseline with the row's baseline keeps numbers level with
        // the text even when `n.style` differs in size.
        drawText(
            number, topLeft = Offset(
                x = right - number.size.width,
                y = textTop + layout.getLineBaseline(row) - number.firstBaseline
            )
        )
        line++
    }
}

// Zigzag underline from `from` to `to` along `y`.
private fun DrawScope.drawSquiggle(from: Float, to: Float, y: Float, color: Color) {
    val k = 2.dp.toPx()
    val p = Path().apply {
        moveTo(from, y)
        var x = from
        var up = true
        // Each step moves right by k and swaps between a peak k/2 above y and y itself; at 2 dp
        // and density 2, k is 4 px and peaks rise 2 px. The last step can pass `to` by up to k.
        while (x < to) { x += k; lineTo(x, if (up) y - k / 2f else y); up = !up }
    }
    drawPath(p, color, style = Stroke(1.dp.toPx()))
}

// Horizontally scrolling row of chips, always laid out left to right.
@Composable
private fun Strip(content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalLayoutDirection provides LayoutDirection.Ltr
) {
    Surface(tonalElevation = 3.dp) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = { content() }
        )
    }
}

// Clickable chip; highlighted chips use the secondary container color.
@Composable
private fun StripChip(label: String, detail: String, highlighted: Boolean, retracted: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    val color = if (highlighted) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surfaceContainerHighest
    Surface(Modifier.clickable(onClick = onClick), shape = shape, color = color) {
        stripChipContent(detail, label, retracted)
    }
}
