package com.bradania.latex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.Texts

/** The readable text for a picture source. */
private fun MathPictureSource.Kind.label(t: Texts): String =
    when (this) {
        MathPictureSource.Kind.CAMERA -> t.mathCamera
        MathPictureSource.Kind.PHOTOS -> t.fromPhotos
        MathPictureSource.Kind.FILES -> t.fromFiles
        MathPictureSource.Kind.CLIPBOARD -> t.mathClipboard
    }

/**
 * The items of the math read menu: drawing, when math elsewhere is offered,
 * then one item per picture source.
 */
@Composable
private fun ColumnScope.MathReadMenuItems(model: AppModel, texts: Texts, pictureSources: List<MathPictureSource>, sourceState: MutableState<MathSource>, dialogOpen: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, pendingText: MutableState<String>) {
    // Drawing is offered only when math elsewhere is; it alone sets sourceState itself, while
    // picture items hand over their own pick action.
    if (model.ai.mathElsewhereOffered) {
        DropdownMenuItem(
            text = { Text(texts.mathDraw) },
            onClick = {
                mathReadMenuStart(model, texts, dialogOpen, sheetOpen, pendingText, true) { sourceState.value = MathSource.Drawing }
            },
        )
    }
    // Items follow the order of pictureSources; an empty list leaves only the drawing item, or
    // none.
    pictureSources.forEach { source ->
        DropdownMenuItem(
            text = { Text(source.kind.label(texts)) },
            onClick = {
                mathReadMenuStart(model, texts, dialogOpen, sheetOpen, pendingText, false, source.pick)
            },
        )
    }
}

/** The readable text for an engine. */
private fun MathEngine.label(t: Texts): String =
    when (this) {
        MathEngine.DEVICE -> t.aiThisDevice
        MathEngine.COMPUTER -> t.mathEngineComputer
        MathEngine.OWN_KEY -> t.aiOwnKey
        // The only label not taken from Texts, so it reads the same in every language.
        MathEngine.MATHPIX -> "Mathpix"
    }
