/*
 * Compose screens for AI help with compile errors: a settings dialog that picks where fixes run
 * and configures an Own API key provider, a consent dialog, and a card under each compile issue
 * that asks for a fix and shows its progress. Setting edits go straight into OwnKeySettings and
 * are followed by changed() on the AI model. Every network action in the key panel goes through
 * runProvider, which saves the on-screen inputs first and then launches the work in the dialog's
 * coroutine scope. While that work runs, one shared fetching flag disables the fetch, test and use
 * buttons.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/**
 * AI settings: where fixes run, the computer sections, and the setup for Own API key.
 */
@Composable
fun AISettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val ai = model.ai
    // Read only so this composition depends on the value; the value itself is not used.
    ai.revision
    val router = ai.router
    val settings = ai.settings
    val chosen = settings.provider(router.providers)
    var askConsent by remember { mutableStateOf(false) }
    // Keyed on the chosen provider id, so switching provider resets the URL, key, model, fetched
    // list and message. URL and model start from that provider's saved values; the key field
    // always starts empty.
    var typedUrl by remember(chosen?.id) { mutableStateOf(chosen?.let { settings.typedUrl(it) } ?: "") }
    var key by remember(chosen?.id) { mutableStateOf("") }
    var modelName by remember(chosen?.id) { mutableStateOf(chosen?.let { settings.model(it) } ?: "") }
    var fetchedModels by remember(chosen?.id) { mutableStateOf<List<String>>(emptyList()) }
    var message by remember(chosen?.id) { mutableStateOf<String?>(null) }
    // Not keyed on the provider, so a fetch or test still running keeps the buttons disabled after
    // a provider switch.
    val fetching = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The selected engine and the sections below follow the router's engine for the fix task, not
    // settings.engine read directly.
    val engine = router.engine(AITask.FIX)
    SettingsPage(t.aiTitle, onDismiss) {
        // The engine choice only appears once an AI fix has been offered.
        if (ai.fixOffered) {
            // Both branches call ai.changed(). Choosing Own API key only opens the consent dialog
            // and leaves settings.engine unchanged until the user agrees.
            SettingChoice(t.aiWhere, router.engines, engine, {
                // Own API key goes through the consent dialog first.
                if (it == AIEngine.OWN_KEY) askConsent = true
                else settings.engine = it
                ai.changed()
            }, { engineName(t, it) })
            Footer(
                when (engine) {
                    AIEngine.THIS_DEVICE -> t.aiFooterIncapable
                    AIEngine.OWN_COMPUTER -> t.aiFooterOwnComputer
                    AIEngine.OWN_KEY -> t.aiFooterOwnKey
                },
            )
        }

        if (engine == AIEngine.OWN_COMPUTER) {
            ai.computer?.let { ComputerSection(model, it) }
        }
        // The host section depends only on computerHost being set, whatever engine is chosen.
        model.computerHost?.let { ComputerHostSection(model, it) }
        if (engine == AIEngine.OWN_KEY) {
            ownKeyPanel(
                t, router, chosen, settings, ai, model, typedUrl, { typedUrl = it }, modelName, { modelName = it },
                key, { key = it }, message, { message = it }, scope, fetching, fetchedModels, { fetchedModels = it },
            )
        }
    }

    // The consent dialog is drawn outside the settings page. AIConsentDialog calls onAgree and
    // then onDismiss, so agreeing also sets askConsent back to false.
    if (askConsent) {
        AIConsentDialog(model, onAgree = {
            settings.engine = AIEngine.OWN_KEY
            ai.changed()
        }, onDismiss = { askConsent = false })
    }
}

/** Persist whatever the user has typed into an Own API key panel, before any action uses it. */
private fun keepInputs(
    settings: OwnKeySettings,
    model: AIModel,
    url: String,
    modelName: String,
    key: String,
    onKeyChange: (String) -> Unit,
    chosen: OwnKeyProvider,
) {
    // The URL is saved whenever the provider takes one, even when blank. Model and key are saved
    // only when not blank, so an empty field never erases a saved value.
    if (chosen.takesTypedUrl) settings.setTypedUrl(url, chosen)
    if (modelName.isNotBlank()) settings.setModel(modelName, chosen)
    if (key.isNotBlank()) {
        settings.setKey(key, chosen)
        // Once saved, the key does not stay in the field.
        onKeyChange("")
    }
    // Runs in every case, including when nothing was saved.
    model.changed()
}

/**
 * Saves the typed inputs, then runs [action] against the chosen provider's endpoint,
 * provided there is one and the router permits it.
 */
private fun runProvider(
    settings: OwnKeySettings,
    router: AIRouter,
    scope: CoroutineScope,
    model: AIModel,
    url: String,
    modelName: String,
    key: String,
    onKeyChange: (String) -> Unit,
    t: Texts,
    onMessage: (String?) -> Unit,
    fetching: MutableState<Boolean>,
    chosen: OwnKeyProvider,
    action: suspend (endpoint: OwnKeyEndpoint) -> Unit,
) {
    // Inputs are saved first so the endpoint is built from what is on screen, not from older saved
    // values.
    keepInputs(settings, model, url, modelName, key, onKeyChange, chosen)
    // Null either when the settings cannot build an endpoint for the provider or when the router
    // refuses it. In both cases the user sees the setup message, no coroutine starts and fetching
    // stays untouched.
    val endpoint = settings.endpoint(chosen)?.takeIf { router.permits(it) }
    if (endpoint == null) {
        onMessage(t.aiNeedsSetup)
        return
    }
    // Set before launching and cleared in onDone. Clearing the message here removes the result of
    // any earlier test or error.
    fetching.value = true
    onMessage(null)
    scope.launchAction(onError = { onMessage(model.message(t, it)) }, onDone = { fetching.value = false }) {
        action(endpoint)
    }
}

/** Provider, key and model for Own API key. */
@Composable
private fun ownKeyPanel(
    t: Texts,
    router: AIRouter,
    chosen: OwnKeyProvider?,
    settings: OwnKeySettings,
    model: AIModel,
    app: AppModel,
    typedUrl: String,
    onUrlChange: (String) -> Unit,
    modelName: String,
    onModelChange: (String) -> Unit,
    key: String,
    onKeyChange: (String) -> Unit,
    message: String?,
    onMessage: (String?) -> Unit,
    scope: CoroutineScope,
    fetching: MutableState<Boolean>,
    fetchedModels: List<String>,
    onFetchedModels: (List<String>) -> Unit,
) {
    SettingsSection(t.aiOwnKey) {
        // The explicit nullable value lets the list begin with a "no provider" entry, labelled
        // aiChoose. Picking that entry sets providerId to null.
        val none: OwnKeyProvider? = null
        SettingChoice(t.aiProvider, listOf(none) + router.providers, chosen, {
            settings.providerId = it?.id
            model.changed()
        }) { it?.name ?: t.aiChoose }
        // The type check smart-casts chosen to non-null for everything in this block.
        if (chosen is OwnKeyProvider) {
            chosen.filedService?.let {
                Footer(t.aiFiling(it, chosen.filingNumber.orEmpty()))
            }
            // The online number is shown only when the region has mainland rules that supply one.
            router.region.mainlandRules?.onlineNumber?.let { number ->
                Footer(t.aiOnlineNumber(number))
            }
            if (chosen.takesTypedUrl) {
                OutlinedTextField(
                    value = typedUrl, onValueChange = onUrlChange, singleLine = true,
                    label = { Text(t.aiUrl) }, modifier = Modifier.fillMaxWidth(),
                )
                // Flag a typed address that no base URL can be built from.
                if (typedUrl.isNotBlank() &&
                    com.bradania.latex.core.OwnKeyProvider.normalizedBaseUrl(typedUrl) == null
                ) {
                    // This only warns. The text stays in the field and keepInputs still saves it.
                    ProblemText(t.aiUrlInvalid)
                }
            }
            if (chosen.takesKey) {
                // A saved key is never read back into the field; the label says whether one is saved.
                val hasKey = settings.key(chosen) != null
                OutlinedTextField(
                    value = key, onValueChange = onKeyChange, singleLine = true,
                    label = {
                        Text(
                            when {
                                // A saved key takes precedence in the label. Otherwise needsKey
                                // decides between required and optional wording.
                                hasKey -> t.aiKeySaved
                                chosen.needsKey -> t.aiKey
                                else -> t.aiKeyOptional
                            },
                        )
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                chosen.keyPage?.let { page ->
                    TextButton(onClick = { app.platform.openUrl(page) }) { Text(t.aiGetKey) }
                }
            }
            // Suggested models come first, then fetched ones, without repeats. For example,
            // suggested [a, b] and fetched [b, c] give [a, b, c].
            val knownModels = (chosen.suggestedModels + fetchedModels).distinct()
            val numbered = chosen.filingNumber != null
            // Providers with a filing number pick from the known list; the others take free text.
            if (numbered) {
                // A pick from the list is saved at once. The free-text field below only updates
                // local state, which keepInputs saves on the next fetch, test or use.
                SettingChoice(t.aiModel, knownModels, modelName, {
                    onModelChange(it)
                    settings.setModel(it, chosen)
                    model.changed()
                }, { it })
            } else {
                OutlinedTextField(
                    value = modelName, onValueChange = onModelChange, singleLine = true,
                    label = { Text(t.aiModel) }, modifier = Modifier.fillMaxWidth(),
                )
                if (knownModels.isNotEmpty()) {
                    // The menu only fills the text field through onModelChange; nothing is saved
                    // until the next action.
                    ChoiceMenu(knownModels, modelName, onModelChange, { it }) { open ->
                        TextButton(onClick = open) { Text("${t.aiModel} ▾") }
                    }
                }
                // Each fetch replaces the fetched list with the result of listModels. It does not
                // add to the earlier list.
                val onFetch: () -> Unit = {
                    runProvider(
                        settings, router, scope, model, typedUrl, modelName, key, onKeyChange, t, onMessage, fetching,
                        chosen,
                    ) { endpoint -> onFetchedModels(model.listModels(endpoint)) }
                }
                TextButton(onClick = onFetch, enabled = !fetching.value) {
                    Text(t.aiFetchModels)
                }
            }

            // The test's result string becomes the panel message. A failure becomes a message
            // through model.message in runProvider instead.
            val onTest: () -> Unit = {
                runProvider(
                    settings, router, scope, model, typedUrl, modelName, key, onKeyChange, t, onMessage, fetching,
                    chosen,
                ) { endpoint -> onMessage(model.test(endpoint, t)) }
            }
            OutlinedButton(onClick = onTest, enabled = !fetching.value) { Text(t.aiTest) }

            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The use section is drawn only inside this block, so it appears only after a provider
            // is chosen.
            useSection(router, t, settings, model, app, typedUrl, modelName, key, onKeyChange, onMessage, fetching, chosen)
        }
    }
}

/**
 * Which endpoint is in use and the button to stop it, or, without consent yet,
 * the button that starts using the configured one.
 */
@Composable
private fun useSection(
    router: AIRouter,
    t: Texts,
    settings: OwnKeySettings,
    model: AIModel,
    app: AppModel,
    typedUrl: String,
    modelName: String,
    key: String,
    onKeyChange: (String) -> Unit,
    onMessage: (String?) -> Unit,
    fetching: MutableState<Boolean>,
    chosen: OwnKeyProvider,
) {
    // Consent is checked per endpoint, so a changed configuration that yields another endpoint
    // shows the use button again.
    val endpoint = router.configuredEndpoint
    if (endpoint != null && router.hasConsent(endpoint)) {
        Text(t.aiInUse(endpoint.displayName), fontWeight = FontWeight.SemiBold)
        // Stopping revokes consent for the endpoint's host and switches fixes back to this device
        // in one step.
        TextButton(onClick = {
            settings.revokeConsent(endpoint.host)
            settings.engine = AIEngine.THIS_DEVICE
            model.changed()
        }) { Text(t.aiStop) }
        // Say so when this device hosts and the endpoint is on the local network.
        if (app.computerHost != null && endpoint.onLocalNetwork) {
            Footer(t.hostLocal(endpoint.displayName))
        }
    } else {
        // Reads the configured endpoint after keepInputs, so consent is recorded for the endpoint
        // built from the inputs just saved. With no endpoint, only the setup message is shown.
        val onUse: () -> Unit = {
            keepInputs(settings, model, typedUrl, modelName, key, onKeyChange, chosen)
            val configured = model.router.configuredEndpoint
            if (configured == null) {
                onMessage(t.aiNeedsSetup)
            } else {
                model.router.recordConsent(configured)
            }
            model.changed()
        }
        Button(onClick = onUse, enabled = !fetching.value) { Text(t.aiUse) }
    }
}

/** Asks for agreement before Own API key is used; mainland rules also require accepting the terms. */
@Composable
fun AIConsentDialog(model: AppModel, onAgree: () -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    // Without mainland rules, agreeing needs no extra step. With them, the agree button stays
    // disabled until the terms switch is on.
    val rules = model.ai.router.region.mainlandRules
    // Not keyed, so acceptance lasts only while the dialog stays in composition and resets each
    // time it opens.
    var termsAccepted by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onAgree()
                    onDismiss()
                },
                enabled = rules == null || termsAccepted,
            ) { Text(t.aiConsentAgree, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(t.cancel) }
        },
        title = { Text(t.aiConsentTitle) },
        text = {
            Column(
                Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(t.aiConsentLead)
                listOf(
                    t.aiConsentWhat, t.aiConsentAccount, t.aiConsentNoRelay,
                    t.aiConsentPerAsk, t.aiConsentResults, t.aiConsentPolicy,
                ).forEach {
                    Text("• $it", style = MaterialTheme.typography.bodyMedium)
                }
                if (rules != null) {
                    // The read-terms link is offered only when the rules supply a URL. The accept
                    // switch is shown either way.
                    rules.termsUrl?.let { url ->
                        TextButton(onClick = { model.platform.openUrl(url) }) { Text(t.aiTermsRead) }
                    }
                    SettingSwitch(t.aiTermsAccept, termsAccepted) { termsAccepted = it }
                }
            }
        },
    )
}

/** Offers an AI fix for [issue] and shows where that fix stands. */
@Composable
fun AIFixCard(
    model: AppModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    onPlans: () -> Unit,
    onSettings: () -> Unit,
    onCompile: () -> Unit,
) {
    val ai = model.ai
    // Nothing is drawn until an AI fix has been offered, matching the settings dialog.
    if (!ai.fixOffered) return
    val t = LocalTexts.current
    // Keyed on the issue so a blocked reason from one issue does not show on another.
    var blocked by remember(issue) { mutableStateOf<AIBlocked?>(null) }
    // A missing entry means no fix has been asked for this issue yet.
    val entry = fixes.entries[issue]

    // Free accounts are sent to the plans; otherwise the fix is asked for if routing allows it.
    @Composable
    fun askButton() {
        TextButton(onClick = {
            if (model.account.plan == Plan.FREE) {
                onPlans()
            } else {
                // Routing is checked at click time. Ready clears any earlier block and asks with
                // the returned route; Blocked only stores the reason for the footer below.
                when (val routing = ai.router.route(AITask.FIX)) {
                    is AIRouting.Ready -> {
                        blocked = null
                        fixes.ask(issue, routing.route, t)
                    }
                    is AIRouting.Blocked -> blocked = routing.reason
                }
            }
        }) {
            // Free accounts see a Pro marker on the same button that sends them to the plans.
            Text(if (model.account.plan == Plan.FREE) "✦ ${t.aiAsk} · Pro" else "✦ ${t.aiAsk}")
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val small = MaterialTheme.typography.bodySmall
        if (entry == null) {
            askButton()
            blocked?.let { reason ->
                Footer(if (reason == AIBlocked.DEVICE_UNAVAILABLE) t.aiDeviceUnavailable else t.aiNeedsSetup)
                TextButton(onClick = onSettings) { Text(t.aiSettings) }
            }
        } else {
            when (val phase = entry.phase) {
                // While asking, only the spinner, the route and a cancel button for this issue are
                // shown.
                AIFixModel.Phase.Asking -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SmallSpinner()
                    Text(t.aiAsking(entry.via), Modifier.weight(1f), style = small)
                    TextButton(onClick = { fixes.cancel(issue) }) { Text(t.cancel) }
                }
                is AIFixModel.Phase.Answered ->
                    Suggestion(model, fixes, issue, entry, phase.suggestion, false, onCompile)
                is AIFixModel.Phase.Applied ->
                    Suggestion(model, fixes, issue, entry, phase.suggestion, true, onCompile)
                is AIFixModel.Phase.Failed -> {
                    Text(phase.message, color = MaterialTheme.colorScheme.error, style = small)
                    // After a failure the same ask button is offered again under the error.
                    askButton()
                }
            }
        }
        if (entry != null) {
            // An answered suggestion can be asked for again. An applied one cannot, and a failed
            // one already shows the button above.
            if (entry.phase is AIFixModel.Phase.Answered) askButton()
            entry.note?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = small) }
            // What was sent stays folded until asked for.
            var showSent by remember(issue) { mutableStateOf(false) }
            Text(
                (if (showSent) "▾ " else "▸ ") + t.aiSent,
                Modifier.clickable { showSent = !showSent }.padding(vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                style = small,
            )
            if (showSent) {
                // Shown in monospace, left to right, and selectable, so the exact text sent can be
                // copied.
                SelectionContainer {
                    Text(
                        entry.sent,
                        style = small.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr),
                    )
                }
            }
        }
    }
}

/**
 * Shows one suggestion and its actions. Apply buttons appear only when the suggestion has edits.
 * Once applied, only undo is offered. Apply-and-compile compiles only when apply returns true.
 * Mainland rules may add a report link.
 */
@Composable
private fun Suggestion(
    model: AppModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    entry: AIFixModel.Entry,
    s: AIFix.Suggestion,
    applied: Boolean,
    onCompile: () -> Unit,
) {
    val t = LocalTexts.current
    val small = MaterialTheme.typography.bodySmall
    Text(
        "✦ ${t.aiSuggestion(entry.via)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    entry.filing?.let { Footer(it) }
    Text(s.explanation, style = MaterialTheme.typography.bodyMedium)
    if (s.edits) {
        AIFixDiff(s)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (applied) {
                TextButton(onClick = { fixes.undo(issue, t) }) {
                    Text(t.aiUndo, fontWeight = FontWeight.SemiBold)
                }
            } else {
                TextButton(onClick = { fixes.apply(issue, t) }) {
                    Text(t.aiApply, fontWeight = FontWeight.SemiBold)
                }
                TextButton(onClick = { if (fixes.apply(issue, t)) onCompile() }) {
                    Text(t.aiApplyCompile, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
    model.ai.router.region.mainlandRules?.reportUrl?.let { url ->
        TextButton(onClick = { model.platform.openUrl(url) }) { Text(t.aiReport, style = small) }
    }
}

/** The suggested edits as removed and added lines, plus any packages to load. */
@Composable
private fun AIFixDiff(s: AIFix.Suggestion) {
    // Left-to-right monospace keeps LaTeX source readable even when the rest of the UI runs right
    // to left.
    val mono = MaterialTheme.typography.bodySmall.copy(
        fontFamily = FontFamily.Monospace,
        textDirection = TextDirection.Ltr,
    )

    @Composable
    fun block(header: String, lines: List<Pair<String, String>>) {
        Column(Modifier.fillMaxWidth()) {
            Text(header, color = MaterialTheme.colorScheme.onSurfaceVariant, style = mono)
            for ((mark, line) in lines) {
                Text(
                    "$mark $line",
                    Modifier
                        .fillMaxWidth()
                        .background(Color(if (mark == "+") 0x2600A000 else 0x1FE00000))
                        .padding(horizontal = 4.dp),
                    style = mono,
                )
            }
        }
    }

    // The header names the file and start line, for example "main.tex:12". Original lines are
    // marked removed, followed by replacement lines marked added.
    s.patch?.let { patch ->
        block(
            "${patch.file}:${patch.startLine}",
            patch.original.map { "−" to it } + patch.replacement.map { "+" to it },
        )
    }
    val main = s.main
    if (s.packages.isNotEmpty() && main != null) {
        block(main, s.packages.map { "+" to "\\usepackage{$it}" })
    }
}

/**
 * Exhaustive over AIEngine, so a new engine value needs a name here before the code compiles.
 */
fun engineName(t: Texts, engine: AIEngine): String = when (engine) {
    AIEngine.OWN_KEY -> t.aiOwnKey
    AIEngine.OWN_COMPUTER -> t.aiOwnComputer
    AIEngine.THIS_DEVICE -> t.aiThisDevice
}
