/*
 * Compose dialogs for browsing one file's stored versions and for the version-history settings.
 * HistoryDialog loads the version list on Dispatchers.IO and shows it. Tapping an entry replaces
 * that dialog with VersionDialog, which diffs the stored bytes against the live text, also on IO,
 * and hands those bytes to session.restore once the user confirms. HistorySettingsDialog edits the
 * keep switch and the day and size limits. Whenever the limits change, it reapplies them and then
 * re-measures disk use. The private helpers at the end run the blocking history-store calls and
 * format byte counts as MB or GB.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore.Reason
import com.bradania.latex.core.LineDiff
import com.bradania.latex.core.Texts
import com.bradania.latex.core.contents
import com.bradania.latex.core.versions

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Browse a file's kept versions; open one to review or restore it. */
@Composable
fun HistoryDialog(model: AppModel, session: ProjectSession, file: String, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    // The state starts as null, which shows the spinner, and reloads whenever file changes. The
    // blocking store read runs on Dispatchers.IO, so composition never waits on disk.
    val versions by produceState<List<FileVersion>?>(null, file) {
        value = withContext(Dispatchers.IO) { loadVersions(session, file) }
    }
    // While a version is chosen, this dialog is replaced by VersionDialog rather than stacked
    // under it. Going back sets this to null again.
    var chosen by remember { mutableStateOf<FileVersion?>(null) }
    var showPlans by remember { mutableStateOf(false) }

    // The delegated var is copied into a local val so the null check can smart-cast it to a
    // non-null FileVersion.
    val version = chosen
    if (version != null) {
        // onRestored is the outer onDismiss, so a successful restore closes the whole history
        // rather than returning to the list.
        VersionDialog(
            session = session,
            file = file,
            version = version,
            onBack = { chosen = null },
            onRestored = onDismiss,
        )
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(texts.done) } },
            title = { Text(texts.historyTitle) },
            text = {
                Column(Modifier.widthIn(max = 560.dp)) {
                    // Let the file name's own script decide its direction.
                    Text(file, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge.copy(
                            textDirection = TextDirection.Content,
                        ))
                    // A local copy lets the when branches smart-cast the list. Null means still
                    // loading, while an empty list means loading finished with no versions.
                    val list = versions
                    when {
                        list == null -> SmallSpinner()
                        list.isEmpty() -> {
                            Text(texts.historyEmpty,
                                modifier = Modifier.padding(top = 12.dp),
                                style = MaterialTheme.typography.titleSmall)
                            // Say why it's empty: no Pro, history kept, or history off.
                            val why = when {
                                // The Pro check comes first, so a user without Pro sees the Pro
                                // explanation even if keepsHistory is on.
                                !model.hasPro -> texts.historyEmptyPro
                                model.settings.keepsHistory -> texts.historyEmptyKept
                                else -> texts.historyEmptyOff
                            }
                            Text(why, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium)
                            // The plans button appears only for users without Pro. It opens
                            // PlansDialog through showPlans, below.
                            if (!model.hasPro) {
                                TextButton(onClick = { showPlans = true }) { Text(texts.seePlans) }
                            }
                        }
                        else -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                            // Each row shows the save time as a date, from epoch seconds in
                            // version.at, over the caption from origin.
                            itemsIndexed(list) { _, version ->
                                ListItem(
                                    overlineContent = {
                                        Text(texts.dateTime(Instant.ofEpochSecond(version.at)))
                                    },
                                    headlineContent = { Text(origin(texts, version.origin)) },
                                    modifier = Modifier.clickable { chosen = version },
                                )
                            }
                        }
                    }
                }
            },
        )
    }

    // PlansDialog is composed alongside whichever dialog is showing and is closed only by its own
    // dismiss.
    if (showPlans) PlansDialog(model, selected = "pro", onDismiss = { showPlans = false })
}

/** The caption for how a version came to be kept. */
private fun origin(texts: Texts, origin: FileVersion.Origin): String = when (origin) {
    is FileVersion.Origin.Device -> when (origin.reason) {
        Reason.SAVE -> texts.historySaved
        Reason.COMPILE -> texts.historyCompiled
        Reason.OPEN -> texts.historyOpened
        Reason.OUTSIDE -> texts.historyOutside
        // A restored version names the time of the version it came from, or shows a dash when
        // restoredFrom is null.
        Reason.RESTORE -> texts.historyRestored(
            origin.restoredFrom?.let { texts.dateTime(Instant.ofEpochSecond(it)) } ?: "—",
        )
    }
}

/** Line diff between a version and the current file, with restore. */
@Composable
private fun VersionDialog(
    session: ProjectSession,
    file: String,
    version: FileVersion,
    onBack: () -> Unit,
    onRestored: () -> Unit,
) {
    val texts = LocalTexts.current
    // Read the live text once per version.
    val currentText = remember(version) { session.text(file).orEmpty() }
    // The live text was captured once per version through remember, so the diff does not shift
    // while the user keeps editing. Loading reruns only when version changes.
    val loaded by produceState<Loaded?>(null, version) {
        value = withContext(Dispatchers.IO) { loadVersion(session, version, currentText) }
    }
    var confirmingRestore by remember { mutableStateOf(false) }
    // diff is null both while loading and when the version is Unreadable. The when below tells the
    // two apart by checking loaded for null.
    val diff = loaded as? Loaded.Diff

    // Restore is enabled only when the diff has at least one hunk, so neither an unreadable
    // version nor one identical to the current text can be restored.
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = {
            TextButton(
                enabled = diff?.hunks?.isNotEmpty() == true,
                onClick = { confirmingRestore = true },
            ) { Text(texts.restoreVersion) }
        },
        dismissButton = {
            TextButton(onClick = onBack) { Text("‹ " + texts.historyTitle) }
        },
        title = {
            Text(texts.dateTime(Instant.ofEpochSecond(version.at)))
        },
        text = {
            Column(Modifier.widthIn(max = 720.dp)) {
                when {
                    loaded == null -> SmallSpinner()
                    diff == null -> Text(texts.historyUnreadable)
                    diff.hunks.isEmpty() -> Text(texts.historySame)
                    else -> {
                        Footer(texts.historyDiff)
                        SelectionContainer {
                            Column(
                                Modifier
                                    .heightIn(max = 480.dp)
                                    .verticalScroll(rememberScrollState())
                                    .padding(top = 8.dp),
                            ) {
                                // A dotted row separates consecutive hunks and is drawn before
                                // every hunk except the first, marking the unchanged lines left
                                // out between them.
                                diff.hunks.forEachIndexed { i, hunk ->
                                    if (i > 0) {
                                        Text("⋯",
                                            modifier = Modifier.padding(vertical = 2.dp),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    // SelectionContainer lets the user select and copy diff text
                                    // across all rows.
                                    hunk.lines.forEach { DiffLine(it) }
                                }
                            }
                        }
                    }
                }
            }
        },
    )

    // The confirm step restores from the raw stored bytes in diff.data rather than from decoded
    // text, then closes the history through onRestored.
    if (confirmingRestore && diff != null) {
        ConfirmDialog(
            title = texts.restoreTitle,
            body = texts.restoreBody,
            confirmLabel = texts.restoreVersion,
            onConfirm = { session.restore(diff.data, file, version); onRestored() },
            onDismiss = { confirmingRestore = false },
        )
    }
}

/** One diff line: old/new line numbers, then the signed text on a tinted row. */
@Composable
private fun DiffLine(line: LineDiff.Line) {
    // Each line kind picks a sign and a row tint. Unchanged lines get a blank sign and no tint, so
    // the text column stays aligned with the marked lines.
    val (sign, tint) = when (line.kind) {
        LineDiff.Line.Kind.SAME -> " " to Color.Transparent
        LineDiff.Line.Kind.REMOVED -> "−" to Color(0x24E53935)
        LineDiff.Line.Kind.ADDED -> "+" to Color(0x2943A047)
    }
    // Monospace and a forced left-to-right direction keep code and line-number columns aligned
    // even when the app runs in a right-to-left locale.
    val mono = MaterialTheme.typography.bodySmall.copy(
        fontFamily = FontFamily.Monospace,
        textDirection = TextDirection.Ltr,
    )
    Row(
        Modifier
            .fillMaxWidth()
            .background(tint)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A missing line number becomes an empty string, which leaves the fixed 36 dp column blank
        // instead of collapsing it.
        Text(line.old?.toString().orEmpty(), Modifier.width(36.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End, style = mono)
        Text(line.new?.toString().orEmpty(), Modifier.width(36.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End, style = mono)
        // weight(1f) gives the signed text all the width left after the two number columns.
        Text("$sign ${line.text}", Modifier.weight(1f), style = mono)
    }
}

/**
 * History settings: the keep switch, the day and size limits, the current
 * usage and a delete-all.
 */
@Composable
fun HistorySettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    val settings = model.settings
    val scope = rememberCoroutineScope()

    // usage stays null until the first measurement, and the usage row shows an ellipsis until
    // then.
    var usage by remember { mutableStateOf<Long?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }
    var showPlans by remember { mutableStateOf(false) }

    // Re-measure the live footprint whenever the caps change.
    LaunchedEffect(settings.historyLimits) {
        // The limits are applied before usage is measured, so the figure reflects the new limits.
        // The effect is keyed on historyLimits, so it runs on open and again after every limit
        // change.
        model.applyHistoryLimits()
        usage = withContext(Dispatchers.IO) { historyUsageBytes(model) }
    }

    SettingsPage(texts.historyTitle, onDismiss, 10.dp) {
        // The switch and choices write straight to the settings through bound references. A change
        // to the limits then retriggers the effect above.
        SettingSwitch(texts.historyKeep, settings.keepsHistory, settings::changeKeepsHistory)
        SettingChoice(texts.historyDays, AppSettings.HISTORY_DAYS, settings.historyDays,
            settings::changeHistoryDays, texts.daysN)
        SettingChoice(texts.historyLimit, AppSettings.HISTORY_MEGABYTES, settings.historyMegabytes,
            settings::changeHistoryMegabytes, { size(texts, it.toLong() shl 20) })
        Footer(texts.historyFooter)
        // Without Pro, say so and offer the upgrade.
        if (!model.hasPro) {
            Footer(texts.historyProFooter)
            TextButton(onClick = { showPlans = true }) { Text(texts.seePlans) }
        }
        // Current disk use and the delete-all action, in an untitled section.
        SettingsSection(null) {
            // Deleting all history and re-measuring both update this same usage value.
            SettingValue(texts.historyUsage, usage?.let { size(texts, it) } ?: "…")
            TextButton(onClick = { confirmingDelete = true }) {
                Text(texts.historyDeleteAll, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    if (confirmingDelete) {
        ConfirmDialog(
            title = texts.historyDeleteTitle,
            body = texts.historyDeleteBody,
            confirmLabel = texts.historyDeleteAll,
            destructive = true,
            onConfirm = { scope.launch { usage = deleteHistory(model) } },
            onDismiss = { confirmingDelete = false },
        )
    }

    if (showPlans) PlansDialog(model, selected = "pro", onDismiss = { showPlans = false })
}

/** A byte count as MB, or as GB from 1000 MB up, e.g. "512 MB" / "1.5 GB". */
private fun size(texts: Texts, bytes: Long): String {
    // From 1,000 MB up, the value is divided by 1,024. For example, 1,610,612,736 bytes is 1,536
    // MB, which becomes 1.5 GB and shows as "1.5 GB". A value of 999 MB stays "999 MB", and
    // exactly 1,000 MB rounds to "1 GB".
    val megabytes = bytes / 1_048_576.0
    // The pattern keeps at most one decimal. The locale's symbols choose the decimal separator, so
    // some locales show "1,5 GB".
    val f = DecimalFormat("0.#", DecimalFormatSymbols.getInstance(texts.locale))
    return if (megabytes >= 1_000.0) "${f.format(megabytes / 1_024.0)} GB"
    else "${f.format(megabytes)} MB"
}

/**
 * The result of loading one version: either Unreadable, or the raw stored bytes together with
 * their line hunks against the current text.
 */
private sealed interface Loaded {
    data object Unreadable : Loaded

    class Diff(val data: ByteArray, val hunks: List<LineDiff.Hunk>) : Loaded
}

/** Diffs one stored version against the current text; any failure yields [Loaded.Unreadable]. */
private fun loadVersion(session: ProjectSession, version: FileVersion, now: String): Loaded =
    runCatching {
        // The bytes are kept next to the hunks so a restore writes back exactly what was stored,
        // not a re-encoding of the decoded text.
        val bytes = session.versionSources.contents(version)
        Loaded.Diff(bytes, LineDiff.hunks(ProjectSession.decode(bytes), now))
    }.getOrDefault(Loaded.Unreadable)

/**
 * Versionen einer Datei aus den Versionsquellen der Sitzung.
 */
private fun loadVersions(session: ProjectSession, file: String): List<FileVersion>
    = session.versionSources.versions(file)

/**
 * Belegter Platz des Versionsspeichers.
 */
private fun historyUsageBytes(model: AppModel) = model.history.usage()

/**
 * Removal and re-measurement share one IO block, so the returned number is the usage read after
 * deletion finished.
 */
private suspend fun deleteHistory(model: AppModel): Long =
    withContext(Dispatchers.IO) {
        model.history.removeAll()
        model.history.usage()
    }
