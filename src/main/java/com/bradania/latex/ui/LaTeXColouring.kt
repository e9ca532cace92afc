package com.bradania.latex.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.bradania.latex.core.LaTeXHighlighter

/**
 * Colours the buffer live by painting the scanner's spans onto its rendered form — without
 * touching the text it renders, and therefore without moving any offset.
 */
private class LaTeXColouring(private val dark: Boolean) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Built from the plain string, so any styles already on the incoming text are dropped.
        val painted = AnnotatedString.Builder(text.text).apply {
            LaTeXHighlighter.spans(text.text).forEach { span ->
                addStyle(SpanStyle(color = color(span.kind, dark)), span.start, span.end)
            }
        }.toAnnotatedString()
        // Identity holds only because painted keeps exactly the same characters; adding or
        // removing any would misplace the cursor and selection.
        return TransformedText(painted, OffsetMapping.Identity)
    }
}
