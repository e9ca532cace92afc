/*
 * Shows the app's settings as a dialog that has a category list and a detail page. SettingsDialog
 * keeps the selected category id and a detail-open flag in saved state. It measures its own width
 * to choose between a side-by-side layout and a one-level-at-a-time layout. CategoryPage provides
 * LocalSettingsInline around each category's page, so SettingsPage draws that page inline instead
 * of as an AlertDialog. SettingsPage then clears the local for its own rows, so a page opened from
 * inside those rows appears as a normal dialog. The smaller composables are row builders shared by
 * the pages: sections, links, switches, values and choice menus.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.latex.core.SettingsCategory
import com.bradania.latex.core.Texts

/**
 * When a page is shown inside the settings dialog, child dialogs render as
 * inline pages instead of nested overlays. Null outside of it.
 */
val LocalSettingsInline = compositionLocalOf<SettingsInline?> { null }

/**
 * The settings dialog — a two-level categoried layout: a category list plus a
 * detail page. Wide windows show the list PERMANENTLY beside the detail page;
 * narrow windows show one level at a time, drilling from the list into a
 * category and back.
 */
@Composable
fun SettingsDialog(
    model: AppModel,
    openBradaniaApps: Boolean = false,
    initialCategory: SettingsCategory? = null,
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current

    // openBradaniaApps takes precedence over initialCategory. When both are absent, startCategory
    // is null, and a narrow window opens on the list rather than on a page.
    val startCategory = if (openBradaniaApps) SettingsCategory.BRADANIA else initialCategory
    // With no start category the selection falls back to GENERAL, so the wide layout always has a
    // page to show beside the list.
    var selectedId by rememberSaveable { mutableStateOf((startCategory ?: SettingsCategory.GENERAL).id) }
    // Narrow layouts push the detail page over the list inside the same dialog.
    var detailOpen by rememberSaveable { mutableStateOf(startCategory != null) }
    // Starts as true and is corrected by the SideEffect once the layout has been measured. Until
    // then, a dismiss request closes the whole dialog rather than stepping back.
    var isWide by remember { mutableStateOf(true) }

    // The categories this user sees (reading `model.ai.revision` keeps the list
    // reactive when the AI configuration changes).
    model.ai.revision
    // Rebuilt on every recomposition. AI is offered if a fix is offered or if a computer host
    // exists, even when the other is absent.
    val categories = SettingsCategory.shown(
        aiOffered = model.ai.fixOffered || model.computerHost != null,
        coeditOffered = model.coediting.enabled,
    )
    // Resolves the stored id in two steps: an unknown id becomes GENERAL, and so does a category
    // that is no longer shown. For example, if AI is selected and the AI configuration changes so
    // that AI leaves the list, the page switches to GENERAL. selectedId itself is not rewritten.
    val selected = (SettingsCategory.of(selectedId) ?: SettingsCategory.GENERAL)
        .let { if (it in categories) it else SettingsCategory.GENERAL }

    // A signed-in account with an unknown entitlement refreshes it quietly;
    // failures are ignored.
    val session = model.account.session
    // Keyed on the session object, so the refresh runs again after each sign-in or account change
    // while the dialog is open. It is cancelled when the dialog leaves composition.
    LaunchedEffect(session) {
        // The check skips the network call when an entitlement is already known, and also when no
        // one is signed in.
        if (session != null && model.account.entitlement == null) {
            runCatching { model.account.refresh() }
        }
    }

    // Back presses and outside taps step back one level before closing. On a narrow window with a
    // page open, the first request returns to the list and a second one closes the dialog. On a
    // wide window every request closes it.
    Dialog(
        onDismissRequest = {
            if (!isWide && detailOpen) detailOpen = false else onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,    // let us widen it
        ),
    ) {
        // The dialog takes 94% of the window width, capped at 920dp, and 92% of the height, capped
        // at 760dp. The test tag lets UI tests find the dialog.
        Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
            modifier = Modifier
                .widthIn(max = 920.dp)
                .fillMaxWidth(0.94f)
                .heightIn(max = 760.dp)
                .fillMaxHeight(0.92f)
                .testTag("settings"),
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The threshold applies to the Surface's inner width, not to the window. A 640dp
                // window gives 640 × 0.94 = 601.6dp, which counts as wide, while a 630dp window
                // gives 592.2dp, which counts as narrow.
                val wide = maxWidth >= 600.dp
                // Copies the measured result into state that the dismiss handler outside this
                // scope can read. The copy happens after each successful composition.
                SideEffect { isWide = wide }
                Column(Modifier.fillMaxSize()) {
                    // The weight lets the list and page area take all the height except the Done
                    // bar below it.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        if (wide) {
                            // Wide: the category list stays permanently beside the
                            // detail page.
                            Row(Modifier.fillMaxSize()) {
                                // The list column has a fixed width of 252dp and its own scroll
                                // state, so a long list scrolls independently of the page beside
                                // it.
                                Column(
                                    Modifier
                                        .width(252.dp)
                                        .fillMaxHeight()
                                        .verticalScroll(rememberScrollState())
                                        .padding(vertical = 12.dp),
                                ) {
                                    SettingsTitle(t.settings, onBack = null)
                                    for (category in categories) {
                                        // In the wide layout, a click only changes the selection.
                                        // detailOpen is left alone, so if the window later becomes
                                        // narrow, whether the page or the list shows depends on
                                        // its earlier value.
                                        CategoryRow(category, category == selected, showChevron = false) {
                                            selectedId = category.id
                                        }
                                    }
                                }
                                VerticalDivider()
                                Box(Modifier.weight(1f).fillMaxHeight()) {
                                    // A null onBack means no back arrow appears in the page's
                                    // title, because the list is already visible.
                                    CategoryPage(model, selected, onBack = null, onDismiss)
                                }
                            }
                        } else if (detailOpen) {
                            // The back arrow returns to the list but keeps selectedId, so
                            // reopening shows the same category.
                            CategoryPage(model, selected, onBack = { detailOpen = false }, onDismiss)
                        } else {
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(vertical = 12.dp),
                            ) {
                                SettingsTitle(t.settings, onBack = null)
                                for (category in categories) {
                                    // The narrow list never highlights a row. The chevron marks
                                    // that a tap opens a page, and opening one also sets
                                    // detailOpen so the page replaces the list.
                                    CategoryRow(category, selected = false, showChevron = true) {
                                        selectedId = category.id
                                        detailOpen = true
                                    }
                                }
                            }
                        }
                    }
                    // The Done bar appears in every layout and closes the whole dialog directly,
                    // even when a narrow page is open.
                    HorizontalDivider()
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = onDismiss, modifier = Modifier.testTag("settings.done")) {
                            Text(t.done, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/** The category's localized title. */
fun Texts.categoryName(c: SettingsCategory): String = when (c) {
    SettingsCategory.GENERAL -> general
    SettingsCategory.EDITOR -> paneEditor
    SettingsCategory.AI -> aiTitle
    SettingsCategory.MATH -> mathSettings
    // This is the one title given as a fixed literal instead of taken from Texts.
    SettingsCategory.GIT -> "Git"
    SettingsCategory.HISTORY -> historyTitle
    SettingsCategory.COEDIT -> coedit
    SettingsCategory.BRADANIA -> bradaniaApps
    SettingsCategory.PLAN -> plans
    SettingsCategory.GUIDE -> settingsGuide
    SettingsCategory.FAQ -> settingsFaq
    SettingsCategory.TROUBLESHOOTING -> settingsTroubleshooting
    SettingsCategory.DEVICES -> settingsDevices
    SettingsCategory.ABOUT -> settingsAbout
}

/**
 * Because this is a `when` expression over the enum with no else branch, adding a SettingsCategory
 * constant will not compile until an icon is added here. The same holds for categoryName and
 * CategoryPage.
 */
val SettingsCategory.icon: ImageVector get() = when (this) {
    SettingsCategory.GENERAL -> SettingsIcons.tune
    SettingsCategory.EDITOR -> SettingsIcons.editNote
    SettingsCategory.AI -> SettingsIcons.autoAwesome
    SettingsCategory.MATH -> SettingsIcons.functions
    SettingsCategory.GIT -> SettingsIcons.accountTree
    SettingsCategory.HISTORY -> SettingsIcons.history
    SettingsCategory.COEDIT -> SettingsIcons.group
    SettingsCategory.BRADANIA -> SettingsIcons.apps
    SettingsCategory.PLAN -> SettingsIcons.shoppingCart
    SettingsCategory.GUIDE -> SettingsIcons.autoStories
    SettingsCategory.FAQ -> SettingsIcons.helpOutline
    SettingsCategory.TROUBLESHOOTING -> SettingsIcons.build
    SettingsCategory.DEVICES -> SettingsIcons.devices
    SettingsCategory.ABOUT -> SettingsIcons.info
}

/** The category icons (Material outlined set). */
object SettingsIcons {
    val tune: ImageVector get() = Icons.Outlined.Tune
    val editNote: ImageVector get() = Icons.Outlined.EditNote
    val autoAwesome: ImageVector get() = Icons.Outlined.AutoAwesome
    val functions: ImageVector get() = Icons.Outlined.Functions
    val accountTree: ImageVector get() = Icons.Outlined.AccountTree
    val history: ImageVector get() = Icons.Outlined.History
    val group: ImageVector get() = Icons.Outlined.Group
    val apps: ImageVector get() = Icons.Outlined.Apps
    val shoppingCart: ImageVector get() = Icons.Outlined.ShoppingCart
    val autoStories: ImageVector get() = Icons.Outlined.AutoStories
    /**
     * This icon and the arrow below come from the auto-mirrored set, which flips in right-to-left
     * layouts.
     */
    val helpOutline: ImageVector get() = Icons.AutoMirrored.Outlined.HelpOutline
    val build: ImageVector get() = Icons.Outlined.Build
    val devices: ImageVector get() = Icons.Outlined.Devices
    val info: ImageVector get() = Icons.Outlined.Info
    val keyboardArrowRight: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowRight
}

// Shows the page of one category.
@Composable
private fun CategoryPage(
    model: AppModel,
    category: SettingsCategory,
    onBack: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Child pages render as inline content here instead of nested dialogs.
    // A null onBack hides the back button in their titles; children that need
    // a dismiss callback get a no-op instead.
    val childDismiss = onBack ?: {}
    // Keying on the category discards the remembered state of the previous page when the selection
    // changes, so each category starts fresh instead of reusing another page's state. On a narrow
    // layout, childDismiss is the back action, so a child page closing itself returns to the list.
    key(category) {
        // Any SettingsPage reached from here sees this value and draws inline, using onBack for
        // its title's back arrow.
        CompositionLocalProvider(LocalSettingsInline provides SettingsInline(onBack)) {
            when (category) {
                SettingsCategory.GENERAL -> GeneralPage(model)
                SettingsCategory.EDITOR -> EditorPage(model)
                // Here and in the rows below, the pages get childDismiss, so their own dismiss
                // never closes the settings dialog.
                SettingsCategory.AI -> AISettingsDialog(model, onDismiss = childDismiss)
                SettingsCategory.MATH -> MathSettingsDialog(model, onDismiss = childDismiss)
                SettingsCategory.GIT -> GitAccountsDialog(model, onDismiss = childDismiss)
                SettingsCategory.HISTORY -> HistorySettingsDialog(model, onDismiss = childDismiss)
                SettingsCategory.COEDIT -> CoeditSettingsDialog(model, onDismiss = childDismiss)
                SettingsCategory.BRADANIA -> BradaniaAppsDialog(model, onDismiss = childDismiss)
                SettingsCategory.PLAN -> PlanPage(model)
                // The guide is the one child that receives the real onDismiss, so it can close the
                // whole settings dialog.
                SettingsCategory.GUIDE -> GuidePage(model, onDismiss)
                SettingsCategory.FAQ -> FaqPage(model)
                SettingsCategory.TROUBLESHOOTING -> TroubleshootingPage(model)
                SettingsCategory.DEVICES -> DevicesPage(model)
                SettingsCategory.ABOUT -> AboutPage(model)
            }
        }
    }
}

/**
 * A selected row is filled with the primary color and uses onPrimary for its content. An
 * unselected row is transparent, with its icon tinted primary and its text onSurface.
 */
@Composable
private fun CategoryRow(
    category: SettingsCategory,
    selected: Boolean,
    showChevron: Boolean,
    onClick: () -> Unit,
) {
    val t = LocalTexts.current
    val contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    val rowShape = RoundedCornerShape(16.dp)
    // The test tag includes the category id, so tests can tap a specific category.
    Surface(
        onClick = onClick,
        color = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
        shape = rowShape,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .testTag("settings.category.${category.id}"),
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                category.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (selected) contentColor else MaterialTheme.colorScheme.primary,
            )
            // The weight lets the title fill the free width and pushes the chevron to the row's
            // end. Long localized titles wrap to at most two lines.
            Text(
                t.categoryName(category),
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor,
                maxLines = 2,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
            if (showChevron) {
                Icon(
                    SettingsIcons.keyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** A page title with an optional back action. */
@Composable
private fun SettingsTitle(title: String, onBack: (() -> Unit)?) {
    // The start padding is 20dp without a back arrow and 6dp with one, which leaves room for the
    // icon button's own padding.
    Row(
        Modifier.padding(start = if (onBack != null) 6.dp else 20.dp, end = 16.dp, top = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("settings.back"),
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null) }
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(start = if (onBack != null) 4.dp else 0.dp))
    }
}

/** A settings page: a title plus rows, inline in the settings dialog or as an alert dialog. */
@Composable
fun SettingsPage(
    title: String,
    onDismiss: () -> Unit,
    spacing: Dp = 8.dp,
    width: Dp = 520.dp,
    rows: @Composable ColumnScope.() -> Unit,
) {
    // This is non-null only under CategoryPage, which means the page is inside the settings
    // dialog.
    val inline = LocalSettingsInline.current
    if (inline != null) {
        // Inline inside the category page: the title stays fixed above the
        // scrolling rows, which are capped at a readable width.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(top = 12.dp)) { SettingsTitle(title, inline.onBack) }
            // Clearing the local for the rows means a SettingsPage opened from within these rows
            // appears as its own AlertDialog, rather than a second inline page replacing this one.
            CompositionLocalProvider(LocalSettingsInline provides null) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
                    Column(
                        Modifier.widthIn(max = 600.dp),
                        verticalArrangement = Arrangement.spacedBy(maxOf(spacing, 8.dp)),
                    ) { rows() }
                }
            }
        }
    } else {
        // When standalone, both an outside tap and the Done button call onDismiss, and the rows
        // are capped at the caller's width, which defaults to 520dp.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier.widthIn(max = width).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(spacing),
                    content = rows,
                )
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text(LocalTexts.current.done) } },
        )
    }
}

/** A divider + optional section header. */
@Composable
fun SettingsSection(title: String?, rows: @Composable () -> Unit) {
    // The divider comes before the title, so every section, including the first one, is separated
    // from the content above it.
    HorizontalDivider()
    // Plain section label, not all-caps.
    if (title != null) Text(title, style = MaterialTheme.typography.titleSmall)
    rows()
}

/** A labeled button row inside a SettingsSection. */
@Composable
fun SettingsLink(label: String, onClick: () -> Unit) {
    // The label is the button's only content. The button takes its natural width rather than
    // filling the row.
    OutlinedButton(onClick = onClick) { Text(label) }
}

/**
 * The label takes the free width and pushes the switch to the end. The switch only reports the
 * requested value, so the caller must update `checked` for the change to show.
 */
@Composable
fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A footer/caption line. */
@Composable
fun Footer(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * A read-only row whose value is aligned to the end and drawn in a muted color.
 */
@Composable
fun SettingValue(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The anchor is a text button that shows the current option's name and opens the menu.
 */
@Composable
fun <T> SettingChoice(
    label: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    name: (T) -> String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        ChoiceMenu(options, selected, onSelect, name) { open ->
            TextButton(onClick = open) { Text(name(selected)) }
        }
    }
}

/**
 * Generic dropdown: the caller draws the anchor and receives a lambda that opens the menu. Each
 * option is shown with a radio mark where its value equals `selected`.
 */
@Composable
fun <T> ChoiceMenu(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    name: (T) -> String,
    anchor: @Composable (open: () -> Unit) -> Unit,
) {
    // The open state is held with plain remember, so it is local to this menu and not saved.
    var expanded by remember { mutableStateOf(false) }
    Box {
        anchor { expanded = true }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for (option in options) {
                // Every tap closes the menu. onSelect runs only when the option differs from
                // `selected` under ==, so picking the current option does nothing, and T needs a
                // meaningful equals. The radio button has no click handler of its own, so taps go
                // to the item.
                DropdownMenuItem(
                    text = { Text(name(option)) },
                    leadingIcon = { RadioButton(selected = option == selected, onClick = null) },
                    onClick = {
                        expanded = false
                        if (option != selected) onSelect(option)
                    },
                )
            }
        }
    }
}
