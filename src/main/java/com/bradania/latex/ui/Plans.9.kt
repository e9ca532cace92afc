package com.bradania.latex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PlanGap = 10.dp
private val PlanRowGap = 8.dp
private val PlanLineGap = 2.dp

@Composable
private fun PlanGrid(heads: List<String>, rows: List<Pair<String, List<String>>>, headStyle: TextStyle, cellStyle: TextStyle) {
    Layout(
        modifier = Modifier.fillMaxWidth(),
        content = {
            heads.forEach { value -> OneLine(value, headStyle) }
            HorizontalDivider()
            rows.forEach { (label, cells) ->
                Text(label, style = cellStyle)
                cells.forEach { value -> OneLine(value, cellStyle) }
            }
        },
    ) { measurables, constraints ->
        val gap = PlanGap.roundToPx()
        val rowGap = PlanRowGap.roundToPx()
        val lineGap = PlanLineGap.roundToPx()
        // Children arrive in content order: three heads, the divider, then four per row (label
        // plus three cells), so every row must hold exactly three cells.
        val headers = measurables.take(3)
        val divider = measurables[3]
        val body = rows.indices.map { row ->
            val start = 4 + row * 4
            measurables.subList(start, start + 4)
        }
        val cols = headers + body.flatMap { it.drop(1) }
        val colWidth = cols.maxOf { it.maxIntrinsicWidth(Constraints.Infinity) }
        // Both maxOf calls throw on an empty list, so rows must not be empty.
        val nameWidth = body.maxOf { it.first().maxIntrinsicWidth(Constraints.Infinity) }
        // Under an unbounded width the grid takes its natural width, which always lets labels
        // share the line.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else (colWidth + gap) * 3 + nameWidth
        // Row labels share a line with their values only when everything fits side by side.
        val sameLine = (colWidth + gap) * 3 + nameWidth <= width
        // Equal value columns. With width 300, nameWidth 60 and gap 10 on one line, valueWidth is
        // (300 - 60 - 30) / 3 = 70.
        val valueWidth = (if (sameLine) width - nameWidth - gap * 3 else width - gap * 2) / 3
        // The label column takes whatever the value columns leave, including the division
        // remainder; with the numbers above, 300 - 80 * 3 = 60.
        val firstWidth = if (sameLine) width - (valueWidth + gap) * 3 else width

        fun columnX(index: Int): Int = if (sameLine) firstWidth + gap + index * (valueWidth + gap) else index * (valueWidth + gap)

        val headPlaceables = headers.map { it.measure(Constraints(minWidth = 0, maxWidth = valueWidth)) }
        val dividerPlaceable = divider.measure(Constraints.fixedWidth(width))
        val bodyPlaceables = body.map { row ->
            row.first().measure(Constraints(minWidth = 0, maxWidth = firstWidth)) to row.drop(1).map { it.measure(Constraints(minWidth = 0, maxWidth = valueWidth)) }
        }
        val headHeight = headPlaceables.maxOf(Placeable::height)
        val rowHeights = bodyPlaceables.map { (label, values) ->
            val valueHeight = values.maxOf(Placeable::height)
            // Stacked rows put the label above the values, separated by lineGap.
            if (sameLine) label.height.coerceAtLeast(valueHeight) else label.height + lineGap + valueHeight
        }
        val bodyHeight = rowHeights.sum() + rowGap * (rows.size - 1)
        val height = headHeight + rowGap + dividerPlaceable.height + rowGap + bodyHeight

        layout(width, height) {
            headPlaceables.forEachIndexed { index, value ->
                value.placeRelative(columnX(index) + (valueWidth - value.width) / 2, headHeight - value.height)
            }
            val dividerTop = headHeight + rowGap
            dividerPlaceable.placeRelative(0, dividerTop)
            var top = dividerTop + dividerPlaceable.height + rowGap
            bodyPlaceables.forEachIndexed { row, (label, values) ->
                val rowHeight = rowHeights[row]
                val valueTop: Int
                val valueHeight: Int
                if (sameLine) {
                    label.placeRelative(0, top + (rowHeight - label.height) / 2)
                    valueTop = top
                    valueHeight = rowHeight
                } else {
                    label.placeRelative(0, top)
                    valueTop = top + label.height + lineGap
                    valueHeight = rowHeight - label.height - lineGap
                }
                values.forEachIndexed { column, value ->
                    value.placeRelative(columnX(column) + (valueWidth - value.width) / 2, valueTop + (valueHeight - value.height) / 2)
                }
                top += rowHeight + rowGap
            }
        }
    }
}

@Composable
private fun OneLine(text: String, style: TextStyle) {
    // BasicText does not read LocalContentColor, so an unspecified colour is resolved here to
    // match Text.
    val color = if (style.color == Color.Unspecified) LocalContentColor.current else style.color
    // With wrapping off, text too wide for its column shrinks in 0.5 sp steps down to 8 sp.
    BasicText(
        text = text,
        style = style.copy(color = color, textAlign = TextAlign.Center),
        autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = style.fontSize, stepSize = 0.5.sp),
        softWrap = false,
        maxLines = 1,
    )
}
