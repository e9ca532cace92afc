package com.bradania.latex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.Appearance
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts

private val Brand = Color(0xFF3B5CA3)

/** Whether this appearance resolves to a dark theme right now. */
@Composable
fun Appearance.isDark(): Boolean = when (this) {
    Appearance.SYSTEM -> isSystemInDarkTheme()
    Appearance.LIGHT -> false
    Appearance.DARK -> true
}

val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun LatexTheme(appearance: Appearance = Appearance.SYSTEM, content: @Composable () -> Unit) {
    val dark = appearance.isDark()
    val scheme = if (dark) darkColorScheme(primary = Color(0xFF9DB4E8)) else lightColorScheme(primary = Brand)
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * This default applies only where no LatexLocals encloses the composable.
 */
val LocalTexts: ProvidableCompositionLocal<Texts> = staticCompositionLocalOf { Texts.JA }

/** Provides the texts, the layout direction of their language, and the theme. */
@Composable
fun LatexLocals(texts: Texts, appearance: Appearance = Appearance.SYSTEM, content: @Composable () -> Unit) {
    // Direction follows the language of the texts, not the device locale.
    CompositionLocalProvider(
        LocalTexts provides texts,
        LocalLayoutDirection provides if (texts.language.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        LatexTheme(appearance, content)
    }
}

/**
 * The whole app on one screen: with no open project the library shows,
 * otherwise that project. The content pads by the safe-drawing insets.
 */
@Composable
fun LatexApp(
    model: AppModel,
    startWith: Project? = null,
    compileOnOpen: Boolean = false,
    onQuit: (() -> Unit)? = null,
) = LatexLocals(model.texts, model.settings.appearance) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.safeDrawingPadding()) {
            val focused = LocalWindowInfo.current.isWindowFocused
            // Regaining window focus counts as coming back to the app.
            LaunchedEffect(focused) {
                // The effect also runs on first composition, so starting without window focus
                // publishes at once.
                if (focused) {
                    model.resumed()
                    model.lookForBradania()
                    model.updates.checkIfStale()
                    model.bradaniaApps.resumed()
                } else {
                    // Publish right away; we're leaving the app.
                    model.bradania.publishSoon(0)
                }
            }
            // Re-sync the accepted total whenever Bradania is switched on or off.
            LaunchedEffect(model.bradania.enabled) { model.bradania.syncAccepts() }
            if (model.updates.blocks) {
                // A required update blocks every screen.
                AppUpdateBlock(model, onQuit)
            } else {
                // Not keyed on startWith, so a later change to it does not reopen anything once
                // the state exists.
                var open by remember { mutableStateOf(startWith) }
                SignedOutNotice(model)
                FamilyRefusedNotice(model)
                AppUpdateNotice(model)
                // Copied to a local so the null check smart-casts; a delegated state property
                // cannot be smart-cast.
                val current = open
                if (current == null) {
                    LibraryScreen(model) { open = it }
                } else {
                    // Only the project the app was started with compiles on open.
                    val build = compileOnOpen && current == startWith
                    // Leaving a project returns to the library and reloads it.
                    ProjectScreen(model, current, build) { open = null; model.reload() }
                }
            }
        }
    }
}

// Height of one bar row. The bar grows below this on its own once the actions
// flow to a second line, so this names the height of a bar that fits.
private val BarRowHeight = 56.dp

/** Top bar with a title, optional navigation, and actions that wrap to a
 *  second line when the row is too narrow. */
@Composable
fun Bar(title: String, navigation: (@Composable () -> Unit)? = null, actions: @Composable () -> Unit = {}) {
    Surface(tonalElevation = 2.dp) {
        Layout(
            content = {
                Box { navigation?.invoke() }
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium.copy(textDirection = TextDirection.Content),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                // Action icons can outgrow a narrow screen, so they flow to a
                // second line instead of clipping off the edge.
                FlowRow(
                    horizontalArrangement = Arrangement.End,
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) { actions() }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            measurePolicy = remember {
                // Reads the children by position, so the content block must keep the order
                // navigation, title, actions.
                MeasurePolicy { measurables, constraints ->
                    val navigation = measurables[0]
                    val title = measurables[1]
                    val actions = measurables[2]
                    val width = constraints.maxWidth
                    val height = BarRowHeight.roundToPx()

                    // Only a maximum width is set, so the navigation slot may measure as 0 wide
                    // when nothing is passed.
                    val navigationPlaceable = navigation.measure(Constraints(maxWidth = width))
                    // One row holds everything if the navigation, the actions' ideal
                    // width and some room for the title fit in the bar's width.
                    val oneRow = navigationPlaceable.width +
                        actions.maxIntrinsicWidth(Constraints.Infinity) +
                        96.dp.roundToPx() <= width
                    // Bound the actions by the bar's width so the FlowRow can wrap.
                    val actionsCell = actions.measure(Constraints(maxWidth = width))
                    // The title gets whatever width is left. On one row the actions' width is
                    // subtracted too: at 360 px wide with a 48 px navigation and 200 px of
                    // actions, the title gets at most 112 px. When the actions wrap, only the
                    // navigation is subtracted. The result is clamped at 0 so a wide navigation
                    // cannot make a negative constraint.
                    val titlePlaceable = title.measure(
                        Constraints(maxWidth = (width - navigationPlaceable.width - if (oneRow) actionsCell.width else 0).coerceAtLeast(0))
                    )
                    // Wrapped actions sit below the row and make the bar taller.
                    val actionsHeight = if (oneRow) height else actionsCell.height + height + 4.dp.roundToPx()
                    // Never shorter than the incoming minimum height.
                    val barHeight = maxOf(actionsHeight, constraints.minHeight)

                    layout(width, barHeight) {
                        // Centred within one row's height, not the whole bar, so on a wrapped bar
                        // it stays on the top line. With a 56 px row and a 48 px navigation the
                        // offset is 4 px.
                        navigationPlaceable.placeRelative(0, (height - navigationPlaceable.height) / 2)
                        titlePlaceable.placeRelative(navigationPlaceable.width, (height - titlePlaceable.height) / 2)
                        if (oneRow) {
                            // placeRelative mirrors in right-to-left layouts, so the actions sit
                            // at the left edge and the navigation at the right.
                            actionsCell.placeRelative(width - actionsCell.width, (height - actionsCell.height) / 2)
                        } else {
                            // The wrapped actions start 4 dp above the bottom of the first row.
                            actionsCell.placeRelative(width - actionsCell.width, height - 4.dp.roundToPx())
                        }
                    }
                }
            },
        )
    }
}
