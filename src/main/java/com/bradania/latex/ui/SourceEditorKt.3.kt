package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.LineIndex
import com.bradania.latex.core.PageColor

/**
 * Syntax-highlighted source editor. The session's `TextFieldValue` is coloured as the user
 * types; spell-check word ranges from the [SpellModel] are drawn as squiggles behind the text,
 * and an optional line-number gutter is drawn at the start of each visible line.
 */
@Composable
private fun codeAreaContent(
    modifier: Modifier,
    paper: PageColor?,
    dark: Boolean,
    scroll: ScrollState,
    viewport: MutableState<Int>,
    session: ProjectSession,
    gutter: LineNumbers?,
    onKey: (KeyEvent, TextFieldValue) -> Boolean,
    model: SpellModel?,
    squiggleColor: Color,
    textSizeSp: Int,
    colouring: LaTeXColouring,
    layout: MutableState<TextLayoutResult?>,
) {
    // The page colour skin paints the full height of the code area; without a page colour
    // the theme surface is used.
    val background = editorBackground(paper, dark) ?: MaterialTheme.colorScheme.surface
    // testTag on the background so tests can find the page-colour fill.
    // The viewport (the full code-area height) is written on resize and read by the gutter drawing.
    val sized =
        modifier
            .fillMaxSize()
            .background(background)
            .testTag("editor.background")
    // Remembered once so the modifier chain is not rebuilt on every recomposition; it only writes
    // the new height into the shared state.
    val onResize = remember { { size: IntSize -> viewport.value = size.height } }
    // onSizeChanged must come before verticalScroll, so it measures the visible viewport rather
    // than the full scrolled content height.
    val viewed = sized.onSizeChanged(onResize).verticalScroll(scroll)
    Box(modifier = viewed, contentAlignment = Alignment.TopStart) {
        val editor = session.editor
        // Scroll offset and viewport height are read only in the gutter drawing, so the
        // squiggles and the text field below don't depend on them.
        val numberDrawer =
            if (gutter == null) {
                Modifier
            } else {
                val drawNumbers: DrawScope.() -> Unit =
                    remember(gutter, scroll) {
                        {
                            // Null before the first layout pass, so nothing is drawn until the
                            // text field has been laid out.
                            val res = layout.value
                            if (res != null) {
                                // Only lines between the scroll offset and offset plus viewport
                                // are drawn; with scroll 300 px and viewport 800 px that is the
                                // 300 to 1100 px band.
                                drawLineNumbers(
                                    gutter,
                                    res,
                                    12.dp.toPx(),
                                    scroll.value.toFloat(),
                                    (scroll.value + viewport.value).toFloat(),
                                )
                            }
                        }
                    }
                Modifier.drawBehind(drawNumbers)
            }
        // The start padding shifts the text right of the gutter.
        val withGutter = Modifier.fillMaxWidth().then(numberDrawer)
        // The text starts after the gutter; with a 30 dp gutter the start padding is 44 dp, and 14
        // dp without a gutter.
        val padded = withGutter.padding(start = 14.dp + (gutter?.width ?: 0.dp), top = 12.dp, end = 14.dp, bottom = 12.dp)
        // Editor shortcuts are handled before the text field sees the key event.
        val keyed = padded.onPreviewKeyEvent(remember(onKey) { onKey::previewKeyHandler })
        val squiggles: DrawScope.() -> Unit =
            remember(session, model, squiggleColor) {
                {
                    val res = layout.value
                    if (res != null) {
                        val ed = session.editor
                        val src = ed.text
                        // Without a spell model the list is empty and no squiggles are drawn.
                        val words = model?.misspelled ?: emptyList()
                        for ((range, word) in words) {
                            // Only draw when the word still matches the current text and lies
                            // within the laid-out text; skip a word that spans a line break.
                            if (range.end <= src.length && src.regionMatches(range.start, word, 0, word.length)) {
                                if (range.end <= res.layoutInput.text.length) {
                                    val line = res.getLineForOffset(range.start)
                                    if (res.getLineForOffset(range.end) == line) {
                                        val a = res.getHorizontalPosition(range.start, true)
                                        val b = res.getHorizontalPosition(range.end, true)
                                        // Drawn 1.5 dp above the line bottom so the wave stays
                                        // inside its own line box.
                                        val y = res.getLineBottom(line) - 1.5.dp.toPx()
                                        // min and max order the two edges, since the start
                                        // offset's position can lie right of the end offset's.
                                        drawSquiggle(minOf(a, b), maxOf(a, b), y, squiggleColor)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // Squiggles are drawn behind the text so they never change the layout.
        val drawn = keyed.drawBehind(squiggles)
        val style =
            TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = textSizeSp.sp,
                fontFamily = FontFamily.Monospace,
                // The line height follows the font size so the gutter numbers line up with the text.
                lineHeight = (textSizeSp * 1.5).sp,
                // Always lay out left to right, also for Arabic or Hebrew source.
                textDirection = TextDirection.ContentOrLtr,
            )
        BasicTextField(
            value = editor,
            onValueChange = remember(session) { session::updateEditor },
            modifier = drawn,
            textStyle = style,
            visualTransformation = colouring,
            onTextLayout = remember { { result: TextLayoutResult -> layout.value = result } },
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}

/**
 * Pre-measured resources for the line-number gutter of [source]: the line index, the number
 * style, and a gutter [LineNumbers.width] that fits the widest number (at least two digits)
 * plus 12 dp, so each visible number is a single `drawText`.
 */
@Composable
private fun rememberLineNumbers(
    source: String,
    textSizeSp: Int,
): LineNumbers {
    val measurer = rememberTextMeasurer()
    val colour = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    val textStyle =
        remember(textSizeSp, colour) {
            // Numbers are 80% of the text size; 15 sp text gives 12 sp numbers.
            TextStyle(color = colour, fontSize = (textSizeSp * 0.8).sp, fontFamily = FontFamily.Monospace)
        }
    val index = remember(source) { LineIndex(source) }
    val digits = maxOf(2, index.count.toString().length)
    val density = LocalDensity.current
    val width = remember(textStyle, digits, density) {
        // A run of zeros stands for any number of that length because the font is monospace; 3
        // digits are measured as "000".
        with(density) { measurer.measure(text = "0".repeat(digits), style = textStyle).size.width.toDp() + 12.dp }
    }
    return LineNumbers(index, measurer, textStyle, width)
}
