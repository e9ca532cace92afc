/*
 * Computes the popup's window offset by choosing x and y from the anchor according to the
 * placement, then keeping x between the margins. When an arrow state is given, it also writes the
 * arrow's offset from the popup's left edge as a side effect.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Places a hint popup below the end of its anchor or centred near its top, kept within
// the window margins; the arrow offset is updated to point at the anchor's centre.
internal class HintPosition(
    private val placement: HintPlacement,
    private val gap: Int,
    private val margin: Int,
    private val arrowInset: Int,
    private val arrow: MutableIntState?,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = when (placement) {
            // In right-to-left layouts the left edges line up; otherwise the right edges do, so
            // anchor right 300 with width 120 gives x 180.
            HintPlacement.BELOW_END -> if (layoutDirection == LayoutDirection.Rtl) {
                anchorBounds.left
            } else {
                anchorBounds.right - popupContentSize.width
            }

            HintPlacement.TOP_INSIDE ->
                anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        }
        val anchor = when (placement) {
            HintPlacement.BELOW_END -> anchorBounds.bottom
            HintPlacement.TOP_INSIDE -> anchorBounds.top
        }
        val offset = when (placement) {
            HintPlacement.BELOW_END -> gap
            HintPlacement.TOP_INSIDE -> gap * 6
        }
        val y = anchor + offset
        // The upper bound is applied first, so the margin wins when the popup is too wide: window
        // 400, width 380, margin 16 gives 4, then 16.
        val confined = x
            .coerceAtMost(windowSize.width - popupContentSize.width - margin)
            .coerceAtLeast(margin)
        // Anchor centre relative to the clamped left edge, kept between the insets; the upper
        // bound is raised to arrowInset when the popup is narrower than two insets.
        arrow?.intValue = (anchorBounds.left + anchorBounds.width / 2 - confined)
            .coerceIn(arrowInset, (popupContentSize.width - arrowInset).coerceAtLeast(arrowInset))
        return IntOffset(confined, y)
    }
}
