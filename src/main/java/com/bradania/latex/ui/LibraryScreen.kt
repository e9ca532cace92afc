/*
 * Draws the app's home screen. LibraryScreen keeps its dialog flags, the pending removal and a
 * message in local Compose state, then shows either the intro screen or a column with a toolbar,
 * optional cards and the project list or an empty-state prompt. Dialogs are drawn after that
 * branch, so they appear over the intro as well. Imports, the sample and template creation all
 * reload the model before handing the new project to onOpen. inLibrary decides whether removal
 * deletes files or only forgets the entry, and CitationAlertsCard records each alert as shown
 * while it is displayed.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.family.Paper
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectTemplates
import java.io.File

/** Home screen: the project library with its import and create actions. */
@Composable
fun LibraryScreen(model: AppModel, onOpen: (Project) -> Unit) {
    // All labels and messages come from the texts in LocalTexts, so this screen holds no literal
    // user strings except the title and glyphs.
    val t = LocalTexts.current
    // A non-null message opens NoticeDialog. Failed imports and failed sample creation set it, and
    // dismissing the dialog clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // Only this flag uses rememberSaveable, so the settings dialog survives activity recreation
    // while the other dialogs close.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showPlans by remember { mutableStateOf(false) }
    // Holds the project awaiting confirmation. Being non-null both opens ConfirmDialog and counts
    // as an open modal further down.
    var pendingRemove by remember { mutableStateOf<Project?>(null) }
    // Loaded once per composition. An empty list hides both template buttons.
    val templates = remember { ProjectTemplates.load(model.platform::bundled) }
    var showTemplates by remember { mutableStateOf(false) }
    var showGitImport by remember { mutableStateOf(false) }
    val coediting = model.coediting
    var showCoeditJoin by remember { mutableStateOf(false) }
    // A pending invite link opens the join dialog while co-editing is enabled.
    LaunchedEffect(coediting.pendingLink) {
        if (coediting.pendingLink != null && coediting.enabled) showCoeditJoin = true
    }
    val onboard = model.onboarding
    val alerts = model.citationAlerts
    // The citation alerts are checked again whenever the subscription, the
    // project list or the alerts' resume state change.
    val bradania = model.bradania.snapshot
    val bradaniaEnabled = model.bradania.enabled
    // When any key changes, LaunchedEffect cancels the running look() and starts a new one.
    LaunchedEffect(bradania, bradaniaEnabled, model.projects, alerts.resumes) { alerts.look() }
    // On success the intro is closed if it is still showing, and the list is reloaded so the new
    // project appears before it is opened. On failure the message shows the exception text, or an
    // empty detail if there is none.
    val pickZip = model.platform.rememberZipPicker { name, bytes ->
        runCatching { model.library.importZip(name, bytes) }
            .onSuccess { project ->
                if (onboard.introVisible) onboard.introDone()
                model.reload(); onOpen(project)
            }
            .onFailure { message = t.importFailed(it.message ?: "") }
    }
    // Null when the platform has no folder picker, which hides the folder actions. The folder is
    // opened directly as Project(dir), with no reload here.
    val pickFolder = model.platform.rememberFolderPicker { dir ->
        model.addFolder(dir); onOpen(Project(dir))
    }
    // On failure the message falls back to toString() when the exception has no message.
    val createSample = {
        runCatching { model.createSample(t) }
            .onSuccess { project -> model.reload(); onOpen(project) }
            .onFailure { message = it.message ?: it.toString() }
    }

    // While the intro is visible it replaces the whole toolbar and list.
    if (onboard.introVisible) {
        IntroScreen(
            localFolderAvailable = pickFolder != null,
            onCreateSample = { onboard.introDone(); createSample() },
            onImportZip = pickZip,
            onShowPlans = { showPlans = true },
            onDone = onboard::introDone,
            onOpenFolder = { pickFolder?.invoke() },
        )
    } else {
        Column(Modifier.fillMaxSize()) {
            Bar("Bradania for LaTeX") {
                TextButton(onClick = { showPlans = true }) { Text(t.plans) }
                TextButton(onClick = { showSettings = true }) { Text(t.settings) }
                // Only where the platform offers a folder picker.
                pickFolder?.let { TextButton(onClick = it) { Text(t.openFolder) } }
                TextButton(onClick = pickZip) { Text(t.importZip) }
                // Without Git access the plans are shown instead.
                TextButton(
                    onClick = { if (model.gitAllowed) showGitImport = true else showPlans = true },
                ) { Text(t.gitImport) }
                if (templates.isNotEmpty()) {
                    TextButton(onClick = { showTemplates = true }) { Text(t.newFromTemplate) }
                }
                TextButton(onClick = { createSample() }) { Text(t.sampleShort) }
                if (coediting.enabled) {
                    TextButton(onClick = { showCoeditJoin = true }) { Text(t.coeditJoin) }
                }
            }
            if (alerts.alerts.isNotEmpty()) {
                CitationAlertsCard(
                    model = alerts,
                    onOpen = { item -> onOpen(item.project) },
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                        .widthIn(max = 640.dp).fillMaxWidth(),
                )
            }
            if (model.showsBradaniaCard) {
                // Keyed on Unit, so this runs once each time the card enters the composition, not
                // on every recomposition.
                LaunchedEffect(Unit) { model.bradaniaCardAppeared() }
                BradaniaCard(
                    onPlans = { onboard.dismissBradaniaCard(); showPlans = true },
                    onDismiss = onboard::dismissBradaniaCard,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                        .widthIn(max = 640.dp).fillMaxWidth(),
                )
            }
            // Anything else asking for attention on this screen.
            val modalOpen = showSettings || showPlans || showTemplates || showGitImport ||
                pendingRemove != null || message != null ||
                model.showsBradaniaCard || model.updates.notice != null ||
                model.family.playRefused || model.account.signedOutByServer
            // Declared as var because it may be set to null just below.
            var bradaniaNotice = model.bradaniaApps.notice(onboard.introVisible, model.bradania.bradaniaPro)
            // While something else is open, a notice that was never shown before waits.
            if (modalOpen && bradaniaNotice != null
                && model.bradaniaApps.record.shownAt(listOf(bradaniaNotice.product.id)).isEmpty()) {
                bradaniaNotice = null
            }
            bradaniaNotice?.let { notice ->
                BradaniaAppNoticeCard(
                    model, notice,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                        .widthIn(max = 640.dp).fillMaxWidth(),
                )
            }
            // Empty library: the same create, import and template actions are offered as centred
            // buttons.
            if (model.projects.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text(t.noProjects, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(t.noProjectsHint, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        Button(onClick = { createSample() }) { Text(t.createSample) }
                        OutlinedButton(onClick = pickZip) { Text(t.importZip) }
                        if (templates.isNotEmpty()) {
                            OutlinedButton(onClick = { showTemplates = true }) { Text(t.newFromTemplate) }
                        }
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by project id keeps each row's state attached to its project
                    // when the list changes order.
                    items(model.projects, key = { it.id }) { project ->
                        ProjectRow(
                            project = project,
                            model = model,
                            coediting = coediting,
                            alerts = alerts,
                            texts = t,
                            onOpen = { onOpen(project) },
                            onRemove = { pendingRemove = project },
                        )
                    }
                }
            }
        }
    }

    // Only a project inside the library folder is deleted from disk. Any other project is only
    // removed from the list.
    pendingRemove?.let { proj ->
        // Only a project inside the app's own library folder is deleted from
        // disk; any other project is just removed from the list.
        val inLibrary = model.inLibrary(proj)
        ConfirmDialog(
            title = if (inLibrary) t.confirmDelete(proj.name) else t.confirmForget(proj.name),
            body = if (inLibrary) t.deleteBody else t.forgetBody,
            confirmLabel = if (inLibrary) t.delete else t.forget,
            onConfirm = { model.remove(proj) },
            onDismiss = { pendingRemove = null },
        )
    }
    message?.let { m ->
        NoticeDialog(t.notice, m, onDismiss = { message = null })
    }
    if (showSettings) SettingsDialog(model, onDismiss = { showSettings = false })
    // Opened from the toolbar there is no link, so an empty string is passed. Closing clears
    // pendingLink so the same link does not reopen the dialog.
    if (showCoeditJoin) {
        CoeditJoinDialog(
            model,
            coediting.pendingLink ?: "",
            onOpen,
            { showCoeditJoin = false; coediting.pendingLink = null },
        )
    }
    if (showPlans) PlansDialog(model, onDismiss = { showPlans = false })
    if (showGitImport) {
        GitImportDialog(model, onOpen) { showGitImport = false }
    }
    // After a template project is created, the dialog closes and the list reloads before the
    // project opens.
    if (showTemplates) {
        TemplateDialog(
            model, templates,
            onCreated = { project ->
                showTemplates = false; model.reload(); onOpen(project)
            },
            onClose = { showTemplates = false },
        )
    }
}

/** True when the project lies inside the app's own library folder. */
internal fun AppModel.inLibrary(p: Project): Boolean {
    // Canonical paths resolve symbolic links and ".." segments, so both sides are compared as real
    // locations.
    val root = library.root.canonicalPath
    val dir = p.dir.canonicalPath
    // The appended separator stops sibling folders matching by prefix. With root /data/lib,
    // /data/lib/paper matches but /data/library does not. removeSuffix avoids a doubled separator
    // when the root already ends with one.
    return dir == root || dir.startsWith(root.removeSuffix(File.separator) + File.separator)
}

/** The pending citation alerts: a row opens its project, the button dismisses it. */
@Composable
private fun CitationAlertsCard(
    model: CitationAlertsModel,
    onOpen: (CitationAlertsModel.Shown) -> Unit,
    modifier: Modifier,
) {
    val t = LocalTexts.current
    OutlinedCard(modifier) {
        Column(Modifier.padding(vertical = 8.dp)) {
            Text(
                t.refsAlertsTitle,
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            // One row per alert, and the card disappears once the list is empty.
            for (item in model.alerts) {
                // Keyed by project and alert id, so noteShown runs once while the alert stays
                // displayed, and again only if the alert leaves and returns.
                LaunchedEffect(item.projectId, item.alert.id) {
                    model.noteShown(item)
                }
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(item) }
                        .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Retractions in red, other notices in orange.
                    Text(
                        "!",
                        color = if (item.alert.kind == Paper.Notice.Kind.RETRACTION)
                            Color(0xFFD32F2F) else Color(0xFFE65100),
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        t.describeAlert(item), Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            textDirection = TextDirection.Content),
                    )
                    TextButton(
                        onClick = { model.dismiss(item) },
                        modifier = Modifier.semantics { contentDescription = t.close },
                    ) { Text("✕") }
                }
            }
        }
    }
}
