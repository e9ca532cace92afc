package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Typesets LaTeX, behind an interface so the library doing it can be replaced.
 */
interface MathRenderer {
    /**
     * Typesets [latex], as display math when [display] is set.
     */
    @Composable
    fun Formula(latex: String, display: Boolean, modifier: Modifier, fallback: @Composable () -> Unit)
}
