package com.bradania.latex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Texts
import kotlin.math.roundToInt

/** Move or resize a selection; `corner`: -1 moves it, 0-3 drag the top-left, top-right,
 *  bottom-left and bottom-right corner. Keeps it at least 8 px and inside the image. */
private fun moved(r: PixelRect, corner: Int, d: Offset, width: Int, height: Int): PixelRect {
    var left = r.x.toFloat()
    var top = r.y.toFloat()
    var right = (r.x + r.width).toFloat()
    var bottom = (r.y + r.height).toFloat()
    when (corner) {
        -1 -> {
            left += d.x; right += d.x; top += d.y; bottom += d.y
        }

        0 -> {
            left += d.x; top += d.y
        }

        1 -> {
            right += d.x; top += d.y
        }

        2 -> {
            left += d.x; bottom += d.y
        }

        else -> {
            // Any corner value other than -1 to 2 drags the bottom-right corner.
            right += d.x; bottom += d.y
        }
    }
    // Needs an image at least 8 px each way, or coerceIn gets an empty range. A corner dragged
    // past its opposite edge gives a negative span, which is lifted to 8.
    val w = (right - left).coerceIn(8f, width.toFloat())
    val h = (bottom - top).coerceIn(8f, height.toFloat())
    // Size is clamped first, so width - w is never negative. With width 100 and w 30, the left
    // edge can only sit in 0..70, so a box dragged against the border shifts rather than shrinks.
    val x = left.coerceIn(0f, width - w)
    val y = top.coerceIn(0f, height - h)
    return PixelRect(x.roundToInt(), y.roundToInt(), w.roundToInt(), h.roundToInt())
}

/** The formula reader's settings. */
@Composable
fun MathSettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val reader = model.math
    SettingsPage(t.mathSettings, onDismiss, 10.dp) {
        if (reader.onDevice) {
            SettingValue(t.mathModel, megabytes(reader.pin.bytes, t))
            MathModelControls(reader)
            if (reader.model == MathReader.ModelState.Installed) {
                TextButton(
                    onClick = remember(reader) { reader::removeModel },
                ) {
                    Text(t.mathRemoveModel, color = MaterialTheme.colorScheme.error)
                }
            }
            Footer(t.mathDeviceFooter)
        } else {
            Footer(intelMacNotice(t, model.ai.mathElsewhereOffered))
        }
        if (model.ai.mathElsewhereOffered) {
            Footer(t.mathHandwritingWhere)
        }
    }
}

/**
 * Adds the own-key sentence, after a space, only when ownKeyOffered is true.
 */
fun intelMacNotice(t: Texts, ownKeyOffered: Boolean): String =
    if (ownKeyOffered) "${t.mathIntelMac} ${t.mathIntelMacOwnKey}" else t.mathIntelMac
