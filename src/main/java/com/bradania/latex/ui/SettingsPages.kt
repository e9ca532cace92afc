/*
 * Builds the individual settings screens as Compose functions, each wrapping its rows in
 * SettingsPage and reading from AppModel and its settings. A row's current value comes from the
 * model, and its change function is passed in as the callback, so a tap writes straight back to
 * the model. The guide, FAQ and troubleshooting pages share helpOffered, which tells HelpContent
 * what this copy offers. HelpContent answers with ids, a `when` turns each id into localized text,
 * and ids with no text are skipped. TroubleshootingPage runs its fixes through a local fix helper
 * that tracks shared busy, done and problem states. Only GuidePage passes a real dismiss callback;
 * the others pass an empty one.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.Appearance
import com.bradania.latex.core.EditorPreferences
import com.bradania.latex.core.HelpContent
import com.bradania.latex.core.PageColor
import com.bradania.latex.core.Texts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* The settings pages that SettingsDialog shows inline: each is a SettingsPage of rows
   over AppSettings and the app's models. */

/** Language, appearance, page colour and dark PDF pages. */
@Composable
fun GeneralPage(model: AppModel) {
    val t = LocalTexts.current
    val settings = model.settings
    // The empty onDismiss means nothing on this page closes the settings itself.
    SettingsPage(t.general, onDismiss = {}) {
        // Null follows the system's language.
        val languages: List<AppLanguage?> = listOf(null) + AppLanguage.pickerOrder
        // The model's current language is passed as the selection, so null marks the system entry
        // as chosen when no language is picked.
        SettingChoice(t.uiLanguage, languages, model.language, { model.changeLanguage(it) }) {
            // A real language shows its endonym. The null entry's wording depends on whether the
            // platform keeps the app language in the system settings.
            it?.endonym ?: if (model.platform.languageInSystemSettings) t.languageSameAsAndroid else t.languageSystem
        }
        Footer(t.languageFooter)
        // The `when` below covers every Appearance entry as an expression, so adding an entry
        // fails to compile until it gets a label here.
        SettingChoice(t.appearance, Appearance.entries, settings.appearance, settings::changeAppearance) {
            when (it) {
                Appearance.SYSTEM -> t.appearanceSystem
                Appearance.LIGHT -> t.appearanceLight
                Appearance.DARK -> t.appearanceDark
            }
        }
        // A custom colour chosen elsewhere stays in the list so it shows as selected.
        val colors = (PageColor.PRESETS + settings.pageColor).distinct()
        // Options are labelled only by their kind, not by their exact colour. Because of distinct
        // above, a current colour that equals a preset appears once.
        SettingChoice(t.pageColor, colors, settings.pageColor, settings::changePageColor) {
            when (it.kind) {
                PageColor.Kind.PAPER -> t.pageColorPaper
                PageColor.Kind.SEPIA -> t.pageColorSepia
                PageColor.Kind.GREEN -> t.pageColorGreen
                PageColor.Kind.GRAY -> t.pageColorGray
                PageColor.Kind.CUSTOM -> t.pageColorCustom
            }
        }
        Footer(t.pageColorFooter)
        SettingSwitch(t.darkPdfPages, settings.darkPdfPages, settings::changeDarkPdfPages)
        Footer(t.darkPdfFooter)
    }
}

/** Font size, spell check, completion, line numbers and the formula preview. */
@Composable
fun EditorPage(model: AppModel) {
    val t = LocalTexts.current
    val settings = model.settings
    SettingsPage(t.paneEditor, onDismiss = {}) {
        // Each size is labelled with its plain number.
        SettingChoice(t.fontSize, EditorPreferences.fontSizes.toList(), settings.editorFontSize, settings::changeEditorFontSize) {
            it.toString()
        }
        SettingSwitch(t.spellCheck, settings.spellCheck, settings::changeSpellCheck)
        Footer(t.spellCheckFooter)
        SettingSwitch(t.completionWhileTyping, settings.completion, settings::changeCompletion)
        SettingSwitch(t.lineNumbers, settings.lineNumbers, settings::changeLineNumbers)
        SettingSwitch(t.mathPreview, settings.mathPreview, settings::changeMathPreview)
    }
}

/** The account, the plans and the family code. */
@Composable
fun PlanPage(model: AppModel) {
    val t = LocalTexts.current
    // The flag lives outside SettingsPage, so the dialog drawn below is composed beside the page
    // rather than among its rows.
    var showPlans by remember { mutableStateOf(false) }
    SettingsPage(t.plans, onDismiss = {}) {
        AccountSection(model)
        // Signed in, the account section carries its own plans button.
        if (model.account.session == null) SettingsLink(t.seePlans) { showPlans = true }
        FamilyCodeSection(model)
    }
    // Dismissing resets the flag, so the link can open the dialog again.
    if (showPlans) PlansDialog(model, onDismiss = { showPlans = false })
}

/** What this copy offers, for the help cards. */
private fun helpOffered(model: AppModel) = HelpContent.Offered(
    platform = HelpContent.Platform.ANDROID,
    ai = model.ai.fixOffered,
    coedit = model.coediting.enabled,
    mathModel = model.platform.mathOnDevice,
)

/** One help card: a title, its text and a link to the page on the website. */
@Composable
private fun HelpCard(model: AppModel, title: String, body: String, row: String) {
    val t = LocalTexts.current
    Text(title, style = MaterialTheme.typography.titleSmall)
    Text(body, style = MaterialTheme.typography.bodyMedium)
    // place returns null for rows that have no page on the site, and then no link button is drawn.
    // Otherwise its page and anchor build the Android guide address.
    HelpContent.place(row)?.let { (page, anchor) ->
        TextButton(onClick = { model.platform.openUrl(t.language.guideUrl("android", page, anchor)) }) {
            Text(t.guideOnSite)
        }
    }
}

/** The guide cards; replaying the introduction closes the settings. */
@Composable
fun GuidePage(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    SettingsPage(t.settingsGuide, onDismiss) {
        // HelpContent chooses which ids appear and in what order, based on what this copy offers.
        // Any id with no branch below hits `continue` and is left out, not drawn blank.
        for (id in HelpContent.guide(helpOffered(model))) {
            // "proofread" reuses the editor page's spell-check label and footer, and "math" joins
            // two bodies with a newline.
            val (title, body) = when (id) {
                "start" -> t.guideStart to t.guideStartBody
                "write" -> t.guideWrite to t.guideWriteBody
                "compile" -> t.guideCompile to t.guideCompileBody
                "sync" -> t.guideSync to t.guideSyncBody
                "proofread" -> t.spellCheck to t.spellCheckFooter
                "math" -> t.mathSettings to t.guideMathBody + "\n" + t.guideMathPicturesBody
                "cite" -> t.guideCite to t.guideCiteBody
                "history" -> t.historyTitle to t.guideHistoryBody
                "git" -> t.guideGit to t.guideGitBody
                "coedit" -> t.coedit to t.coeditAbout
                "ai" -> t.aiTitle to t.guideAIBody
                "computer" -> t.aiOwnComputer to t.computerHowTo
                else -> continue
            }
            // The place key is the section prefix plus the id, for example "guide.sync".
            HelpCard(model, title, body, "guide.$id")
        }
        SettingsSection(t.guideMore) {
            TextButton(onClick = { model.platform.openUrl(t.language.guideUrl("android")) }) { Text(t.guideOnSite) }
            // The replay is requested before onDismiss closes the settings, so the intro is
            // already set up when the dialog goes away.
            SettingsLink(t.introReplay) {
                model.onboarding.replayIntro()
                onDismiss()
            }
        }
    }
}

/** Questions and answers. */
@Composable
fun FaqPage(model: AppModel) {
    val t = LocalTexts.current
    SettingsPage(t.settingsFaq, onDismiss = {}) {
        // This follows the same id-to-text scheme as the guide, with the id picking a question and
        // answer pair.
        for (id in HelpContent.faq(helpOffered(model))) {
            val (question, answer) = when (id) {
                "server" -> t.faqServerQ to t.faqServerA
                "subscription" -> t.faqSubscriptionQ to t.faqSubscriptionA
                "cjk" -> t.faqCjkQ to t.faqCjkA
                "bradania" -> t.faqBradaniaQ to t.faqBradaniaA
                "devices" -> t.faqDevicesQ to t.faqDevicesA
                "import" -> t.faqImportQ to t.faqImportA
                "ai" -> t.faqAIQ to t.faqAIA
                "git" -> t.faqGitQ to t.faqGitA
                "coedit" -> t.faqCoeditQ to t.faqCoeditA
                "math" -> t.faqMathQ to t.faqMathA
                "computer" -> t.faqComputerQ to t.computerHowTo
                else -> continue
            }
            // The place key here is, for example, "faq.devices".
            HelpCard(model, question, answer, "faq.$id")
        }
    }
}

/** Deletes the cache off the main thread, then stores what is left, clears the
 *  busy marker and marks "cache" as done. */
private suspend fun clearCache(
    cache: File,
    cacheBytes: MutableState<Long>,
    busy: MutableState<String?>,
    done: MutableState<String?>,
) {
    // Deletion and measuring run on IO, and the state writes below happen back on the caller's
    // context.
    cacheBytes.value = withContext(Dispatchers.IO) { deleteCacheAndMeasure(cache) }
    // Clearing busy here matters only when this runs outside fix; fix's finally clears it as well.
    busy.value = null
    done.value = "cache"
}

/** Deletes the server copies, then marks "server" as done. */
private suspend fun clearServerCopies(model: AppModel, done: MutableState<String?>) {
    // The server copies are deleted through the model, and an exception is left for the caller to
    // report.
    model.deleteServerCopies()
    // Reached only if deleteServerCopies returns normally; an exception leaves done unchanged.
    done.value = "server"
}

/** Common problems, and the fixes: clear the cache, delete the server's copies, fetch the formula model again. */
@Composable
fun TroubleshootingPage(model: AppModel) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    val cache = model.platform.cacheRoot
    // This holds 0 until the measurement below finishes, so the size row first shows zero
    // megabytes.
    val cacheBytes = remember { mutableLongStateOf(0L) }
    // Which fix runs, and which one last finished.
    val busy = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    // This holds the message that reportProblem writes when a fix throws; null shows no problem
    // text.
    val problem = remember { mutableStateOf<String?>(null) }
    // Measuring runs on IO and is keyed on the cache folder, so a different cacheRoot is measured
    // again. It is cancelled when the page leaves composition.
    LaunchedEffect(cache) { cacheBytes.value = withContext(Dispatchers.IO) { measureCacheBytes(cache) } }

    // Runs one fix at a time. While busy is set, any further tap is ignored, and starting a fix
    // wipes the previous done and problem so an old result isn't shown beside the new run.
    fun fix(id: String, work: suspend () -> Unit) {
        if (busy.value != null) return
        busy.value = id
        done.value = null
        problem.value = null
        // The coroutine belongs to the page's composition scope, so closing the page cancels a fix
        // that is still running.
        scope.launch {
            try {
                work()
            } catch (e: Exception) {
                // The exception goes through rethrowIfCancelled before it can be reported as a
                // problem.
                rethrowIfCancelled(e)
                reportProblem(e, t, problem)
            } finally {
                // Runs on success, failure or cancellation, so the spinner always stops and the
                // other fixes can be tapped again.
                busy.value = null
            }
        }
    }

    SettingsPage(t.settingsTroubleshooting, onDismiss = {}) {
        SettingsSection(t.troubleProblems) {
            // The same id-to-text scheme is used here, with a "trouble." prefix for the place key.
            for (id in HelpContent.troubles(helpOffered(model))) {
                val (title, body) = when (id) {
                    "timeout" -> t.troubleTimeout to t.troubleTimeoutBody
                    "missing" -> t.troubleMissing to t.troubleMissingBody
                    "engine" -> t.troubleEngine to t.troubleEngineBody
                    "network" -> t.troubleNetwork to t.troubleNetworkBody
                    "code" -> t.troubleCode to t.troubleCodeBody
                    "model" -> t.troubleModel to t.troubleModelBody
                    "git" -> t.troubleGit to t.troubleGitBody
                    "coedit" -> t.troubleCoedit to t.troubleCoeditBody
                    "view" -> t.troubleView to t.troubleViewBody
                    else -> continue
                }
                HelpCard(model, title, body, "trouble.$id")
            }
        }
        SettingsSection(t.troubleFixes) {
            // The stored byte count is shown in megabytes and is updated after measuring or
            // clearing.
            SettingValue(t.troubleCache, megabytes(cacheBytes.value, t))
            // The shared states are passed in so the clearing can write back the size that remains
            // and mark "cache" as done.
            SettingsLink(t.troubleClearCache) { fix("cache") { clearCache(cache, cacheBytes, busy, done) } }
            SettingsLink(t.troubleDeleteServer) { fix("server") { clearServerCopies(model, done) } }
            if (model.platform.mathOnDevice) {
                // This fix is offered only when the formula model runs on the device. done is set
                // only after reinstall returns without throwing.
                SettingsLink(t.troubleRedownload) { fix("model") { model.math.reinstall(); done.value = "model" } }
            }
            // The spinner, the done note and any problem are shown together below the fixes and
            // follow the shared states.
            if (busy.value != null) SmallSpinner()
            if (done.value != null) Text(t.troubleDone, style = MaterialTheme.typography.bodySmall)
            ProblemText(problem.value)
            Footer(t.troubleFixesFooter)
        }
    }
}

/** The app on other devices, and the paired computer. */
@Composable
fun DevicesPage(model: AppModel) {
    val t = LocalTexts.current
    SettingsPage(t.settingsDevices, onDismiss = {}) {
        Text(t.devicesBody, style = MaterialTheme.typography.bodyMedium)
        SettingsSection(t.devicesMac) {
            SettingsLink(t.devicesOpen) { model.platform.openUrl(t.language.siteUrl("download")) }
        }
        // Each section appears only when its link or host is non-null.
        model.ai.computer?.let { link -> SettingsSection(null) { ComputerSection(model, link) } }
        model.computerHost?.let { host -> SettingsSection(null) { ComputerHostSection(model, host) } }
    }
}

/** Version and build, contact, licences, the working copy on the server, and the developer server. */
@Composable
fun AboutPage(model: AppModel) {
    val t = LocalTexts.current
    val settings = model.settings
    val platform = model.platform
    var showLicences by remember { mutableStateOf(false) }
    SettingsPage(t.settingsAbout, onDismiss = {}) {
        Text(t.aboutApp, style = MaterialTheme.typography.titleMedium)
        SettingValue(t.aboutVersion, platform.client.version)
        SettingValue(t.aboutBuild, platform.client.build)
        SettingsSection(t.aboutContact) {
            // The contact address is opened as a mailto link, so the platform's mail handler takes
            // it.
            TextButton(onClick = { platform.openUrl("mailto:${t.aboutContactEmail}") }) { Text(t.aboutContactEmail) }
            Footer(t.aboutContactFooter)
        }
        SettingsSection(t.aboutLegal) {
            SettingsLink(t.licences) { showLicences = true }
            TextButton(onClick = { platform.openUrl(t.privacyUrl) }) { Text(t.privacy) }
        }
        SettingsSection(t.privacySection) {
            SettingSwitch(t.keepCopy, settings.keepWorkingCopy, settings::changeKeepWorkingCopy)
            Footer(t.keepCopyFooter)
        }
        // AppSettings reads these only on a debuggable build.
        if (platform.isDevelopment) {
            SettingsSection(t.devServer) {
                // The token field uses the password keyboard type, and the server field uses the
                // address keyboard.
                DevField(settings.devServer, settings::changeDevServer, t.devServer, KeyboardType.Uri)
                DevField(settings.devToken, settings::changeDevToken, t.token, KeyboardType.Password)
                // The footer names the server address in use while the developer server is active,
                // and otherwise shows the empty-state text.
                Footer(if (settings.usesDevServer) t.usingDev(settings.serverUrl) else t.devEmpty)
            }
        }
    }
    // The licence list is read from the platform only while the dialog is shown.
    if (showLicences) LicencesDialog(platform.licences(), onDismiss = { showLicences = false })
}

/**
 * The field is fully controlled: each keystroke goes to onChange, and the field shows only the
 * value passed back in.
 */
@Composable
private fun DevField(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}
