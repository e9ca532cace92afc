package com.bradania.latex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathRoute

/** Licence line for the model that reads maths, named so the user sees what runs on their machine. */
const val MATH_MODEL_LICENCE = "TexTeller 2.x model (MIT)"

/** Licence line for the runtime the maths model runs on. */
const val ONNX_RUNTIME_LICENCE = "ONNX Runtime 1.32.0 (MIT)"

/**
 * The "maths in" button plus the route check and the dialog stack.
 */
@Composable
fun MathReadMenu(model: AppModel, session: ProjectSession) {
    val t = LocalTexts.current
    var open by remember { mutableStateOf(false) }
    // One slot for both picture and pencil input, so only one maths dialog can be open at a time.
    var picture by remember { mutableStateOf<MathSource?>(null) }
    var pro by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    // An image that could not be loaded is named instead of opening the dialog on nothing.
    val pictures = model.platform.rememberMathPictures { p ->
        if (p == null) notice = t.figureFailed else picture = MathSource.Picture(p)
    }

    // One route check shared by every menu row: closes the menu, then either
    // asks for Pro, names the missing engine, or runs [go].
    fun start(drawing: Boolean, go: () -> Unit) {
        // The menu closes on every outcome, including refusals.
        open = false
        val route = model.math.route(if (drawing) MathInput.Kind.DRAWING else MathInput.Kind.IMAGE)
        // Checked first, so a user without Pro is offered the plan even when no engine is present.
        if (route == MathRoute.NeedsPro) {
            pro = true
            return
        }
        // Must stay before the general NoEngine check below, which would also match a drawing and
        // show the image notice instead of the handwriting one.
        if (drawing && route == MathRoute.NoEngine) {
            notice = t.mathHandwritingWhere
            return
        }
        if (route == MathRoute.NoEngine) {
            notice = intelMacNotice(t, model.ai.mathElsewhereOffered)
            return
        }
        go()
    }

    Box {
        TextButton(onClick = { open = true }) { Text(t.mathRead) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            pictures.forEach { option ->
                DropdownMenuItem(text = { Text(option.label) },
                    onClick = { start(false) { option.launch() } })
            }
            DropdownMenuItem(text = { Text(t.mathHandwriting) },
                onClick = { start(true) { picture = MathSource.Pencil } })
        }
    }

    picture?.let { source ->
        MathInputDialog(model, session, source) { picture = null }
    }
    if (pro) PlansDialog(model, "pro") { pro = false }

    notice?.let { text ->
        NoticeDialog(t.notice, text, t.gotIt) { notice = null }
    }
}
