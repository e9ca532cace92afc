package com.bradania.latex.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.LayoutDirection
import com.bradania.latex.core.PageColor

@Composable
private fun CodeArea(
    session: ProjectSession, model: SpellModel, halfFont: Int,
    showLineNumbers: Boolean, pageColor: PageColor, modifier: Modifier,
    onKey: (Key, Boolean) -> Boolean,
) {
    // Code colouring built for the active theme; rebuilt only when that changes.
    val darkTheme = localDarkTheme.current
    val colouring = remember(darkTheme) { LaTeXColouring(darkTheme) }
    // Line numbers are derived only when shown.
    val lineNumbers = if (showLineNumbers) rememberLineNumbers(session.editor.text, halfFont) else null
    // The editor's scroll position, kept here so a jump can read and change it.
    val scroll = rememberScrollState()
    // The text layout, captured by the text field, used to scroll a jump to the target line.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The visible height, so a jump scrolls the target line into the upper third.
    val viewport = remember { mutableStateOf(0) }
    // Read during composition, because colorScheme cannot be read from the canvas callbacks.
    val error = MaterialTheme.colorScheme.error

    // When a jump is requested, scroll its cursor line into the upper third of the viewport. It is
    // keyed on the jump request, so it runs once per distinct jump.
    val jumpRequest = session.editorJump
    LaunchedEffect(jumpRequest) {
        // Clearing the request also restarts the effect, which then does nothing.
        if (session.editorJump == null) return@LaunchedEffect
        // Without a layout yet the jump is dropped, and it is not retried when the layout arrives,
        // since the effect restarts only on a new request.
        val result = layout.value ?: return@LaunchedEffect
        // getLineForOffset needs an offset within the text, so a selection past the end is
        // clamped.
        val offset = session.editor.selection.start.coerceIn(0, session.editor.text.length)
        val lineTop = result.getLineTop(result.getLineForOffset(offset))
        // Aims the line top a third of the viewport down, clamped at 0. For example, lineTop 900
        // and viewport 600 scroll to 700; a line near the top scrolls to 0.
        scroll.animateScrollTo(((lineTop - viewport.value / 3f).toInt()).coerceAtLeast(0))
    }

    // The code area always lays out left-to-right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        EditorCanvas(
            modifier = modifier, pageColor = pageColor, darkTheme = darkTheme, scroll = scroll,
            onViewportHeight = { viewport.value = it },
            session = session, lineNumbers = lineNumbers, onKey = onKey,
            model = model, errorColor = error, halfFont = halfFont, colouring = colouring,
            onTextLayout = { layout.value = it },
        )
    }
}
