/*
 * Builds the account and plans screens: a plans dialog that compares the Free, Pro and Compile+
 * plans and starts trials, purchases, restores and checks through Billing, AccountModel and
 * FamilyModel, plus an email-code sign-in dialog, an account section with sign-out and deletion,
 * and a notice after a server sign-out. Every plans-dialog action goes through plansDialogAct. It
 * lets only one action run at a time by keeping that action's id in a shared MutableState, and it
 * writes failures to a message state that PlansDialog shows as a notice. Sign-in follows the same
 * pattern through attemptSignIn with a Boolean busy flag, and it moves from address entry to code
 * entry once sentTo holds an address. The comparison table uses a custom Layout that puts row
 * labels beside the three value columns when they fit and above them when they do not.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suspends until account.signOut returns; AccountSection launches it straight from its scope, with
 * no busy flag or error slot around it.
 */
suspend fun signOutAccount(account: AccountModel) {
    account.signOut()
}

/**
 * Replaces any earlier message in problem with the text Texts.describe gives for e; nothing is
 * appended.
 */
suspend fun reportAccountProblem(texts: Texts, e: Exception, problem: MutableState<String?>) {
    problem.value = texts.describe(e)
}

suspend fun deleteAccountAction(account: AccountModel) {
    account.deleteAccount()
}

suspend fun loadBillingAction(billing: Billing) {
    billing.load()
}

suspend fun checkBillingAction(billing: Billing) {
    billing.check()
}

/**
 * The two calls run one after the other, so refresh starts only after sync(true) returns, and an
 * exception from sync skips the refresh; the Play restore button uses this pair.
 */
suspend fun syncAndRefreshAction(billing: Billing, account: AccountModel) {
    billing.sync(true)
    account.refresh()
}

/**
 * The address comes from account.manageUrl and is opened through the platform; the manage button
 * of the Plus section runs this.
 */
suspend fun openManageUrlAction(model: AppModel, account: AccountModel) {
    model.platform.openUrl(account.manageUrl())
}

suspend fun buyPlusYearlyAction(billing: Billing) {
    billing.buy(Offer.PLUS_YEARLY)
}

suspend fun buyPlusMonthlyAction(billing: Billing) {
    billing.buy(Offer.PLUS_MONTHLY)
}

/**
 * The trial is requested on the account, and billing only supplies its trialPlatform.
 */
suspend fun startTrialAction(account: AccountModel, billing: Billing) {
    account.startTrial(billing.trialPlatform)
}

// The plans dialog: reads the account, billing and family models, keeps its own
// visibility flags and runs the startup and focus effects.
@Composable
fun PlansDialog(model: AppModel, selected: String? = null, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    val account = model.account
    val billing = model.billing
    val family = model.family
    val signedIn = account.session != null
    val entitlement = account.entitlement
    val plan = account.plan
    // Holds the id of the running action, or null; it is passed down as checking, pending and
    // busy, so all offers share one busy slot.
    val purchasing = remember { mutableStateOf<String?>(null) }
    // Any action failure lands here, and a non-null value shows NoticeDialog below.
    val snack = remember { mutableStateOf<String?>(null) }
    val signInOpen = remember { mutableStateOf(false) }
    val familyCodeOpen = remember { mutableStateOf(false) }
    // Keyed on signedIn, so the effect starts again on every sign-in or sign-out and cancels a run
    // that is still in progress.
    LaunchedEffect(signedIn) {
        // Fetch what the signed-out view also needs.
        runCatching { billing.load() }
        // Signed-out users stop after the prices, because the refresh and the family check are
        // only run with a session.
        if (!signedIn) return@LaunchedEffect
        // runCatching keeps a failed refresh from ending the effect before family.check runs;
        // family.check itself is not wrapped.
        runCatching { account.refresh() }
        family.check()
    }
    // Re-check billing when the window regains focus while a purchase is waiting.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(windowFocused) {
        // The effect runs on every focus change but acts only when focus is gained while billing
        // is waiting; losing focus does nothing.
        if (windowFocused && billing.waiting) billing.check()
    }
    // A null selected becomes "", which never equals "plus", so the Pro section comes first; the
    // three visibility states are passed down for the content to flip.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PlansDialogCloseButton(onDismiss, t) },
        title = { plansDialogTitle(t) },
        text = {
            PlansDialogContent(
                selected ?: "", model, signedIn, account, billing, purchasing, signInOpen,
                familyCodeOpen, snack, t, entitlement, plan, scope, family,
            )
        },
    )
    // SignInDialog closes by resetting signInOpen; FamilyCodeDialog below is opened from
    // proSection through the familyCodeOpen state.
    if (signInOpen.value) {
        SignInDialog(model, { signInOpen.value = false })
    }
    if (familyCodeOpen.value) {
        FamilyCodeDialog(model, { familyCodeOpen.value = false })
    }
    // Dismissing this notice clears snack.
    snack.value?.let { message ->
        NoticeDialog(t.purchaseFailed, message) { snack.value = null }
    }
}

/**
 * Runs one purchase action of the plans dialog. [busy] holds the id of the offer whose purchase is
 * running, or null when idle; a failure is written to [result].
 */
private fun plansDialogAct(
    family: FamilyModel,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    t: Texts,
    billing: Billing,
    account: AccountModel,
    result: MutableState<String?>,
    id: String,
    op: suspend () -> Unit,
) {
    // While any action runs, later taps are dropped rather than queued; plansDialogOffer disables
    // every offer for the same condition.
    if (busy.value != null) return
    busy.value = id
    // This is read before the launch, so the failure text reflects whether a stored code existed
    // when the family purchase began.
    val codeSent = id == "family" && family.storedCode() != null
    scope.launchAction(
        onError = { e ->
            if (e is BradaniaApiError && e.code in setOf("already_owned", "already_subscribed")) {
                // already owned: refresh the entitlement instead of reporting an error
                runCatching { account.refresh() }
            } else if (id == "family") {
                // Family failures get their text from FamilyModel, which is also told the store
                // kind and codeSent.
                result.value = family.purchaseFailed(t, e, billing.isPlay, codeSent)
            } else {
                result.value = t.describe(e)
            }
        },
        onDone = { busy.value = null },
        block = op
    )
}

/** One purchasable option; shows a spinner in place of the price while its own purchase runs. */
@Composable
private fun plansDialogOffer(
    busy: MutableState<String?>,
    id: String,
    title: String,
    detail: String?,
    price: String?,
    prominent: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The row is built once as a lambda, so the same content can go into either button style.
    val content: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column whatever width the price or spinner leaves.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                if (detail != null) {
                    Text(detail, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Only the offer whose id is stored shows the spinner; the other offers keep showing
            // their price.
            if (busy.value == id) {
                SmallSpinner()
            } else if (price != null) {
                Text(price, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // Any running action disables every offer, even those with a loaded price.
    val clickable = enabled && busy.value == null
    if (prominent) {
        Button(onClick, Modifier.fillMaxWidth(), enabled = clickable) { content() }
    } else {
        OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled = clickable) { content() }
    }
}

@Composable
private fun proSection(
    texts: Texts,
    model: AccountModel,
    offersEnabled: Boolean,
    entitlement: Entitlement?,
    plan: Plan,
    family: FamilyModel,
    scope: CoroutineScope,
    billing: Billing,
    pending: MutableState<String?>,
    message: MutableState<String?>,
    codeExpanded: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(texts.proTitle, style = MaterialTheme.typography.titleMedium)
        Footer(texts.proBody)
        // Owned Pro takes precedence over every offer. When offersEnabled is false (the caller
        // passes signedIn) and Pro is not owned, only the title and body appear.
        when {
            model.proOwned -> Text(
                "✓ ${texts.owned}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            offersEnabled -> {
                // Free trial — only while holding Free.
                if (entitlement?.trialAvailable == true && plan == Plan.FREE) {
                    // The trial shows planFree in the price slot, is never prominent and is
                    // enabled unless some action is busy.
                    plansDialogOffer(pending, "trial", texts.tryFree, texts.tryFreeDetail, texts.planFree, false, true) {
                        plansDialogAct(family, scope, pending, texts, billing, model, message, "trial") {
                            startTrialAction(model, billing)
                        }
                    }
                }
                // The family price gates both the family offer and the code line; without it, only
                // the plain Pro offer is shown.
                val familyPrice = billing.prices[Offer.PRO_FAMILY]
                // Eligible users with a family price see the family offer in place of Pro, and it
                // is disabled while billing is waiting.
                if (family.eligible && familyPrice != null) {
                    plansDialogOffer(pending, "family", texts.familyPriceTitle, texts.familyPriceDetail,
                        familyPrice, true, !billing.waiting) {
                        plansDialogAct(family, scope, pending, texts, billing, model, message, "family") {
                            buyProFamily(billing)
                        }
                    }
                } else {
                    // Pro becomes tappable only once its price has loaded and no purchase is
                    // waiting.
                    plansDialogOffer(pending, "pro", texts.buyPro, null,
                        billing.prices[Offer.PRO], true,
                        enabled = billing.prices[Offer.PRO] != null && !billing.waiting) {
                        plansDialogAct(family, scope, pending, texts, billing, model, message, "pro") {
                            buyPro(billing)
                        }
                    }
                    // One quiet line opens the family code-entry field.
                    if (family.offersCode && familyPrice != null) {
                        // This sets codeExpanded, which is the familyCodeOpen state of
                        // PlansDialog, so it opens FamilyCodeDialog; it is disabled during any
                        // action.
                        TextButton(
                            onClick = { codeExpanded.value = true },
                            enabled = pending.value == null,
                        ) { Text(texts.familyCodeLine, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

// Scrollable content of the plans dialog: title, plan status, plan table,
// purchase and restore actions, plan sections and legal links.
@Composable
fun PlansDialogContent(
    source: String,
    model: AppModel,
    signedIn: Boolean,
    account: AccountModel,
    billing: Billing,
    checking: MutableState<String?>,
    showSignIn: MutableState<Boolean>,
    signingIn: MutableState<Boolean>,
    messageBody: MutableState<String?>,
    texts: Texts,
    entitlement: Entitlement?,
    plan: Plan,
    scope: CoroutineScope,
    family: FamilyModel,
) {
    // Width is capped at 560 dp and the whole body scrolls, so the table and sections fit short
    // windows.
    Column(
        modifier = Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Quillmark", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The when covers all four plans, so status always has a value.
            val status = when (plan) {
                Plan.PRO -> texts.statusPro
                Plan.PLUS -> texts.statusPlus
                // A null trialEnds gives statusTrial an empty string instead of a formatted date.
                Plan.TRIAL -> texts.statusTrial(entitlement?.trialEnds?.let { text -> texts.dateTime(text) } ?: "")
                Plan.FREE -> texts.statusFree
            }
            Text(status, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // model.ai.fixOffered and model.bradania.available decide which optional rows and notes
        // the table shows.
        PlanTable(model.ai.fixOffered, model.bradania.available)

        if (!signedIn) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(texts.signInToBuyNote, style = MaterialTheme.typography.bodyMedium)
                // Flips the sign-in state that PlansDialog owns and renders.
                Button(onClick = { showSignIn.value = true }) { Text(texts.signInToBuy) }
            }
        }

        // The retry block appears only when signed in, the load failed and no price at all is
        // known; a partial price list hides it.
        if (signedIn && billing.loadFailed && billing.prices.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(texts.storeUnavailable, style = MaterialTheme.typography.bodyMedium)
                // Retry runs under id "load", so it shares the busy slot with purchases and is
                // ignored while one is running.
                OutlinedButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "load") { loadBillingAction(billing) } }) { Text(texts.tryAgain) }
            }
        }

        // isPlay picks the waiting message, and only the non-Play path gets a manual check button.
        if (billing.waiting) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(if (billing.isPlay) texts.pendingPayment else texts.waitingBrowser, style = MaterialTheme.typography.bodyMedium)
                if (!billing.isPlay) {
                    OutlinedButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "check") { checkBillingAction(billing) } }) { Text(texts.checkPurchase) }
                }
            }
        }

        // Source "plus" puts the Plus section first; any other value, including "", puts Pro
        // first.
        if (source == "plus") {
            plansDialogPlusSection(texts, plan, entitlement, family, scope, account, billing, model, signedIn, source, checking, messageBody)
            // signedIn serves as offersEnabled for proSection and as yearlyAvailable for the Plus
            // section, so signed-out users see no offers; signingIn carries the family-code flag.
            proSection(texts, account, signedIn, entitlement, plan, family, scope, billing, checking, messageBody, signingIn)
        } else {
            proSection(texts, account, signedIn, entitlement, plan, family, scope, billing, checking, messageBody, signingIn)
            plansDialogPlusSection(texts, plan, entitlement, family, scope, account, billing, model, signedIn, source, checking, messageBody)
        }

        // Whoever bought Pro can issue family codes from here.
        if (signedIn) FamilyCodeSection(model)

        // The price note is shown only off Play.
        if (!billing.isPlay) Footer(texts.paddlePriceNote)

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (signedIn) {
                if (billing.isPlay) {
                    // Play users restore by syncing and refreshing; others re-check under id
                    // "check", the same id the waiting box uses.
                    TextButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "restore") { syncAndRefreshAction(billing, account) } }) { Text(texts.restorePurchases) }
                } else {
                    TextButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "check") { checkBillingAction(billing) } }) { Text(texts.checkPurchase) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The links call openUrl directly, outside plansDialogAct, so they stay enabled
                // while an action is busy.
                TextButton(onClick = { model.platform.openUrl(texts.privacyUrl) }) { Text(texts.privacy, style = MaterialTheme.typography.bodySmall) }
                if (!billing.isPlay) {
                    TextButton(onClick = { model.platform.openUrl(texts.refundUrl) }) { Text(texts.refundPolicy, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

// The "plus" section of the plans dialog: manage action for subscribers,
// yearly and monthly offers otherwise.
@Composable private fun plansDialogPlusSection(t: Texts, plan: Plan, ent: Entitlement?, app: FamilyModel, scope: CoroutineScope, account: AccountModel, billing: Billing, model: AppModel, yearlyAvailable: Boolean, me: String, busy: MutableState<String?>, result: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(t.plusTitle, style = MaterialTheme.typography.titleMedium)
        Footer(t.plusBody)
        // Subscribers get the paid-through line and the manage button in place of the two offers.
        if (plan == Plan.PLUS) {
            // A null plusUntil just leaves out the date line.
            ent?.plusUntil?.let { Text(t.paidThrough(t.dateTime(it)), style = MaterialTheme.typography.bodySmall) }
            // remember keeps one lambda across recompositions until one of the keyed collaborators
            // changes; busy and result are read through their states and are not keys.
            val manage = remember(app, scope, account, t, billing, model) {
                {
                    plansDialogAct(app, scope, busy, t, billing, account, result, "manage") {
                        openManageUrlAction(model, account)
                    }
                }
            }
            // Manage runs as action "manage", so opening the URL blocks the offers until its
            // onDone runs.
            OutlinedButton(manage, enabled = busy.value == null) { Text(t.manageSubscription) }
        } else {
            // yearlyAvailable is signedIn from the caller, so signed-out users see only the title,
            // body and terms.
            if (yearlyAvailable) {
                val yp = billing.prices[Offer.PLUS_YEARLY]
                val mp = billing.prices[Offer.PLUS_MONTHLY]
                val waiting = billing.waiting
                // Yearly is prominent only when me is "plus". Its detail shows yearlyPerMonth
                // through aboutPerMonth when known. With yp "40" the price reads "40 / " followed
                // by t.perYear.
                plansDialogOffer(busy, "yearly", t.yearly,
                    billing.yearlyPerMonth?.let { t.aboutPerMonth(it) },
                    yp?.let { "$it / ${t.perYear}" },
                    me == "plus", yp != null && !waiting,
                    remember(app, scope, account, t, billing) {
                        {
                            plansDialogAct(app, scope, busy, t, billing, account, result, "yearly") { billing.buy(Offer.PLUS_YEARLY) }
                        }
                    })
                // Monthly is never prominent and has no detail line; like yearly, it needs its own
                // price and no waiting purchase.
                plansDialogOffer(busy, "monthly", t.monthly, null,
                    mp?.let { "$it / ${t.perMonth}" },
                    false, mp != null && !waiting,
                    remember(app, scope, account, t, billing) {
                        {
                            plansDialogAct(app, scope, busy, t, billing, account, result, "monthly") { billing.buy(Offer.PLUS_MONTHLY) }
                        }
                    })
            }
        }
        // The terms footer shows in both branches, for subscribers too.
        Footer(if (billing.isPlay) t.plusTermsPlay else t.plusTermsPaddle)
    }
}

// Title of the plans dialog.
@Composable private fun plansDialogTitle(t: Texts) {
    Text(t.plans)
}

/** Close button of the plans dialog. */
@Composable
private fun PlansDialogCloseButton(onClick: () -> Unit, texts: Texts) {
    TextButton(onClick = onClick) { Text(texts.close) }
}

/**
 * Plan comparison table: Free / Pro / Compile+ columns, followed by optional notes.
 */
@Composable
fun PlanTable(
    ai: Boolean = false,     // show the formulas and AI-fix rows and the handwriting note
    bradania: Boolean = false // show the Bradania row and its note
) {
    val t = LocalTexts.current
    // The heads are in the same order as the three cells of each row below.
    val head = listOf(t.planFree, "Pro", "Compile+‎")
    // Each row is a label and three cells for Free, Pro and Compile+. There are always eight rows,
    // and one more each for bradania and for ai, so 8 to 10.
    val rows = buildList {
        add(t.rowEachCompile to listOf(t.seconds10, t.seconds60, t.seconds240))
        add(t.rowProjects to listOf(t.oneProject, "100", "300"))
        add(t.rowDaily to listOf(t.times300, t.times3000, t.times6000))
        if (bradania) add(t.planBradania to listOf("—", "○", "○"))
        add(t.planGit to listOf("—", "○", "○"))
        add(t.historyTitle to listOf("—", "○", "○"))
        // ai only changes which label this row uses; the row itself is always present.
        add((if (ai) t.planFormulas else t.planFormulasPictures) to listOf("—", "○", "○"))
        if (ai) add(t.planAiFix to listOf("—", "○", "○"))
        add(t.rowPriority to listOf("—", "—", "○"))
        add(t.planCoedit to listOf("—", "—", "○"))
    }
    // Notes appear in this order under the grid, so the Bradania note always comes before the
    // handwriting note.
    val notes = buildList {
        if (bradania) add(t.planBradaniaNote)
        if (ai) add(t.mathHandwritingWhere)
    }
    // The bold labelLarge style is used for the column heads, and cellStyle for labels, cells and
    // notes.
    val featureStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    val cellStyle = MaterialTheme.typography.bodySmall
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // PlanGrid relies on exactly three heads and three cells per row.
        PlanGrid(head, rows, featureStyle, cellStyle)
        if (notes.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                notes.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = cellStyle) }
            }
        }
    }
}

/**
 * PlanGap separates the value columns and the label column, PlanRowGap separates rows and
 * surrounds the divider, and PlanLineGap sits between a stacked label and its values.
 */
private val PlanGap = 10.dp
private val PlanRowGap = 8.dp
private val PlanLineGap = 2.dp

@Composable
private fun PlanGrid(heads: List<String>, rows: List<Pair<String, List<String>>>, headStyle: TextStyle, cellStyle: TextStyle) {
    // The measure block finds children by position, so the emission order is fixed: three heads,
    // the divider, then for each row its label followed by its three cells.
    Layout(
        modifier = Modifier.fillMaxWidth(),
        content = {
            heads.forEach { value -> OneLine(value, headStyle) }
            HorizontalDivider()
            rows.forEach { (label, cells) ->
                Text(label, style = cellStyle)
                cells.forEach { value -> OneLine(value, cellStyle) }
            }
        },
    ) { measurables, constraints ->
        val gap = PlanGap.roundToPx()
        val rowGap = PlanRowGap.roundToPx()
        val lineGap = PlanLineGap.roundToPx()
        // The heads are at indices 0 to 2 and the divider is at 3.
        val headers = measurables.take(3)
        val divider = measurables[3]
        // Row r occupies indices 4+4r to 7+4r; with eight rows the last slice is 32 to 35, out of
        // 36 children.
        val body = rows.indices.map { row ->
            val start = 4 + row * 4
            measurables.subList(start, start + 4)
        }
        // One width serves all three value columns: the widest intrinsic width of any head or
        // cell.
        val cols = headers + body.flatMap { it.drop(1) }
        val colWidth = cols.maxOf { it.maxIntrinsicWidth(Constraints.Infinity) }
        // maxOf throws on an empty list, so rows must not be empty; PlanTable always passes at
        // least eight.
        val nameWidth = body.maxOf { it.first().maxIntrinsicWidth(Constraints.Infinity) }
        // Unbounded width falls back to exactly the width that fits everything on one line.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else (colWidth + gap) * 3 + nameWidth
        // Row labels share a line with their values only when everything fits side by side.
        val sameLine = (colWidth + gap) * 3 + nameWidth <= width
        // At 400 px on one line the value width is (400-150-30)/3 = 73; stacked at 300 px it is
        // (300-20)/3 = 93, and integer division leaves up to 2 px.
        val valueWidth = (if (sameLine) width - nameWidth - gap * 3 else width - gap * 2) / 3
        // The label column takes what the value columns leave, 400-(73+10)*3 = 151, so the
        // rounding slack goes to the labels.
        val firstWidth = if (sameLine) width - (valueWidth + gap) * 3 else width

        // On one line at 400 px the columns start at 161, 244 and 327, and the last ends at 400;
        // stacked at 300 px they start at 0, 103 and 206.
        fun columnX(index: Int): Int = if (sameLine) firstWidth + gap + index * (valueWidth + gap) else index * (valueWidth + gap)

        // Heads and cells are measured at most valueWidth wide; OneLine shrinks its font instead
        // of wrapping.
        val headPlaceables = headers.map { it.measure(Constraints(minWidth = 0, maxWidth = valueWidth)) }
        // The divider is forced to the full grid width.
        val dividerPlaceable = divider.measure(Constraints.fixedWidth(width))
        val bodyPlaceables = body.map { row ->
            row.first().measure(Constraints(minWidth = 0, maxWidth = firstWidth)) to row.drop(1).map { it.measure(Constraints(minWidth = 0, maxWidth = valueWidth)) }
        }
        // The head row is as tall as its tallest head, and shorter heads are bottom-aligned to it
        // below.
        val headHeight = headPlaceables.maxOf(Placeable::height)
        val rowHeights = bodyPlaceables.map { (label, values) ->
            val valueHeight = values.maxOf(Placeable::height)
            // On one line a row is as tall as the taller of label and values; stacked, it is
            // label, lineGap, then values.
            if (sameLine) label.height.coerceAtLeast(valueHeight) else label.height + lineGap + valueHeight
        }
        // rowGap counts only between rows, not after the last.
        val bodyHeight = rowHeights.sum() + rowGap * (rows.size - 1)
        // This total matches the placement order below: heads, gap, divider, gap, body.
        val height = headHeight + rowGap + dividerPlaceable.height + rowGap + bodyHeight

        layout(width, height) {
            // Each head is centred in its column and sits on the bottom of the head row.
            headPlaceables.forEachIndexed { index, value ->
                value.placeRelative(columnX(index) + (valueWidth - value.width) / 2, headHeight - value.height)
            }
            val dividerTop = headHeight + rowGap
            dividerPlaceable.placeRelative(0, dividerTop)
            // top is the running y of the next row.
            var top = dividerTop + dividerPlaceable.height + rowGap
            bodyPlaceables.forEachIndexed { row, (label, values) ->
                val rowHeight = rowHeights[row]
                val valueTop: Int
                val valueHeight: Int
                if (sameLine) {
                    // On one line the label is centred vertically, and the values are centred over
                    // the full row height.
                    label.placeRelative(0, top + (rowHeight - label.height) / 2)
                    valueTop = top
                    valueHeight = rowHeight
                } else {
                    // Stacked, the label sits at the top, and the values are centred in the band
                    // below it.
                    label.placeRelative(0, top)
                    valueTop = top + label.height + lineGap
                    valueHeight = rowHeight - label.height - lineGap
                }
                values.forEachIndexed { column, value ->
                    value.placeRelative(columnX(column) + (valueWidth - value.width) / 2, valueTop + (valueHeight - value.height) / 2)
                }
                // The gap added after the last row is not counted in the measured height.
                top += rowHeight + rowGap
            }
        }
    }
}

@Composable
private fun OneLine(text: String, style: TextStyle) {
    // BasicText takes its color from the style alone, so an unspecified color is filled in from
    // LocalContentColor to match Text.
    val color = if (style.color == Color.Unspecified) LocalContentColor.current else style.color
    // One line without wrapping, with step-based auto-size from the style's size down to 8 sp in
    // 0.5 sp steps, keeps each cell within its column.
    BasicText(
        text = text,
        style = style.copy(color = color, textAlign = TextAlign.Center),
        autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = style.fontSize, stepSize = 0.5.sp),
        softWrap = false,
        maxLines = 1,
    )
}

/** What a plan is called, from any screen. */
fun Texts.planName(plan: Plan): String = when (plan) {
    // The when covers all four plans, so every plan has a name.
    Plan.FREE -> planFree
    Plan.PRO -> "Pro"
    // An alphabetic product name carrying one directional mark
    Plan.PLUS -> COMPILE_PLUS
    Plan.TRIAL -> planTrial
}

/**
 * One shared constant, so every screen that names the Plus plan uses the same string.
 */
const val COMPILE_PLUS = "Compile+\u200e"

/**
 * Signs in by email: a code is sent to the address and confirmed with its six digits.
 */
@Composable
fun SignInDialog(
    model: AppModel,
    onDismiss: () -> Unit,
    onSignedIn: () -> Unit = {},
) {
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    // email is the typed address, code is the typed code, and sentTo is the address a code went
    // to; a non-null sentTo switches the dialog to step two.
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // The first UI language, or "en" when the platform lists none, goes with every code request.
    val language = model.platform.uiLanguages.firstOrNull() ?: "en"

    // A local helper, so send, confirm and their callers share one busy flag, error slot and
    // sentTo.
    fun attempt(work: suspend () -> Unit) = attemptSignIn(scope, busy, problem, texts, sentTo, work)

    fun send() {
        val value = email.value.trim()
        if (!value.matches(Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$"""))) {
            problem.value = texts.invalidEmail
            return
        }
        // sentTo and code are handed over so the send can update them; the dialog shows step two
        // only once sentTo is non-null.
        attempt {
            sendSignInCode(model, value, language, sentTo, code)
        }
    }

    fun confirm() {
        // Non-digits are dropped before counting, so "123 456" gives "123456", and five or seven
        // digits fail.
        val sixDigits = code.value.filter { it.isDigit() }
        val address = sentTo.value
        // A null address also fails, so confirming before any code was sent shows codeFormat.
        if (sixDigits.length != 6 || address == null) {
            problem.value = texts.codeFormat
            return
        }
        attempt {
            signInAndDismiss(model, address, sixDigits, onSignedIn, onDismiss)
        }
    }

    // Back presses and outside taps are ignored while a request runs.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(texts.signInTitle) },
        text = {
            signInDialogContent(texts,
                    { send() },
                    { confirm() },
                    email,
                    sentTo,
                    busy,
                    problem,
                    code,
                    scope,
                    model,
                    language,
                )
        },
        confirmButton = {
            SignInDialogActions(
                        {
                            send()
                        },
                        {
                            confirm()
                        },
                        sentTo,
                        busy,
                        texts,
                    )
        },
        dismissButton = {
            SignInDialogCancel(onDismiss, busy, texts)
        },
    )
}

/** Runs one sign-in request; a second one while [busy] is dropped, and a failure lands in [problem]. */
private fun attemptSignIn(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    texts: Texts,
    sentTo: MutableState<String?>,
    work: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    // The old error is cleared as the new request starts, so a stale message does not remain next
    // to a new attempt.
    problem.value = null
    scope.launchAction(
        {
            // invalid_request after a code was sent is shown as the code-format message; before a
            // send, or for any other error, describe supplies the text.
            problem.value = if (
                it is BradaniaApiError &&
                it.code == "invalid_request" &&
                sentTo.value != null
            ) {
                texts.codeFormat
            } else {
                texts.describe(it)
            }
        },
        { busy.value = false },
        work,
    )
}


@Composable
private fun signInDialogContent(
    texts: Texts,
    onEmailSubmit: () -> Unit,
    onCodeSubmit: () -> Unit,
    email: MutableState<String>,
    sentTo: MutableState<String?>,
    busy: MutableState<Boolean>,
    problemMessage: MutableState<String?>,
    code: MutableState<String>,
    scope: CoroutineScope,
    model: AppModel,
    locale: String,
) {
    Column(
        modifier = Modifier.widthIn(max = 480.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null sentTo shows step one, and a non-null one shows step two for that address.
        val sent = sentTo.value
        if (sent == null) {
            // Step 1: ask for the e-mail address.
            Text(texts.signInHint, style = MaterialTheme.typography.bodyMedium)
            // Every edit of the address clears the error line.
            OutlinedTextField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    problemMessage.value = null
                },
                label = { Text(texts.email) },
                singleLine = true,
                enabled = !busy.value,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Send,
                    ),
                keyboardActions = KeyboardActions(onSend = { onEmailSubmit() }),
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Step 2: enter the code that was just sent.
            Text(texts.codeSentTo(sent), style = MaterialTheme.typography.bodyMedium)
            // Edits go through onCodeChange, which filters to digits and may submit on its own.
            OutlinedTextField(
                value = code.value,
                onValueChange = { value -> onCodeChange(onCodeSubmit, code, problemMessage, value) },
                label = { Text(texts.code) },
                singleLine = true,
                enabled = !busy.value,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { onCodeSubmit() }),
                textStyle =
                    MaterialTheme.typography.headlineSmall.copy(
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 4.sp,
                        textAlign = TextAlign.Center,
                    ),
                modifier = Modifier.fillMaxWidth(),
            )
            // Lower-emphasis actions for the two mistakes at this step:
            // wrong code (resend) or wrong address (go back), shown in
            // neutral onSurfaceVariant text.
            val neutralEscapeColors =
                ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Resend reuses attemptSignIn, so the busy guard and error mapping apply;
                // requestSignInCode gets the current address and the language.
                TextButton(
                    onClick = {
                        attemptSignIn(
                            scope,
                            busy,
                            problemMessage,
                            texts,
                            sentTo,
                        ) {
                            requestSignInCode(model, sent, locale)
                        }
                    },
                    enabled = !busy.value,
                    colors = neutralEscapeColors,
                ) {
                    Text(texts.resendCode, style = MaterialTheme.typography.bodySmall)
                }
                // Going back clears sentTo, code and the message, and returns to step one with the
                // typed address kept.
                TextButton(
                    onClick = {
                        sentTo.value = null
                        code.value = ""
                        problemMessage.value = null
                    },
                    enabled = !busy.value,
                    colors = neutralEscapeColors,
                ) {
                    Text(texts.changeEmail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The error line sits under both steps.
        ProblemText(problemMessage.value)
    }
}

// The code-entry handler and the action buttons of the sign-in dialog, with their state accessors.
private fun codeInput(state: MutableState<String>): String = state.value
private fun pendingEmail(state: MutableState<String?>): String? = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
/**
 * Setter for the code state, used by onCodeChange.
 */
fun setCodeInput(state: MutableState<String>, s: String) { state.value = s }
private fun setMessage(state: MutableState<String?>, s: String?) { state.value = s }

// Keeps only the first six digits of the input and calls onComplete when the code
// has just reached six digits.
private fun onCodeChange(
    onComplete: () -> Unit,
    codeState: MutableState<String>,
    messageState: MutableState<String?>,
    v: String,
) {
    // "12a3456789" is stored as "123456".
    val s = v.filter { it.isDigit() }.take(6)
    // This is read before the new value is stored, so it reflects the previous input.
    val wasComplete = codeInput(codeState).length == 6
    // The state is set before onComplete, because confirm reads code.value.
    setCodeInput(codeState, s)
    setMessage(messageState, null)
    // "12345" plus "6" submits; a further keystroke that filters back to "123456" does not,
    // because wasComplete is then true.
    if (s.length == 6 && !wasComplete) {
        onComplete()
    }
}

@Composable
private fun SignInDialogActions(
    onSendCode: () -> Unit,
    onSignIn: () -> Unit,
    pendingState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    texts: Texts,
) {
    // A single button sends the code while no address is pending and signs in after that, and it
    // is disabled during a request.
    Button(onClick = { if (pendingEmail(pendingState) == null) onSendCode() else onSignIn() }, enabled = !isBusy(busyState)) {
        BusyLabel(
            busy = isBusy(busyState),
            text = if (pendingEmail(pendingState) == null) texts.sendCode else texts.signIn,
        )
    }
}

@Composable
private fun SignInDialogCancel(
    onCancel: () -> Unit,
    busyState: MutableState<Boolean>,
    texts: Texts,
) {
    TextButton(onClick = onCancel, enabled = !isBusy(busyState)) { Text(texts.cancel) }
}

@Composable
fun AccountSection(model: AppModel) {
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    val account = model.account
    val session = account.session
    val showSignIn = remember { mutableStateOf(false) }
    val showPlans = remember { mutableStateOf(false) }
    // Handled like sign-in: a dialog shown only on demand.
    val showDelete = remember { mutableStateOf(false) }
    // busy and problem serve only account deletion; sign-out neither sets nor reads problem.
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }

    // Ask once per session, when no entitlement is known yet. Best effort: a
    // failure keeps what is already on hand and never blocks the rest of the screen.
    LaunchedEffect(session) {
        // Keyed on session, so a new session starts a fresh refresh, and only while no entitlement
        // is known yet.
        if (session != null && account.entitlement == null) {
            runCatching { account.refresh() }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(texts.account, style = MaterialTheme.typography.titleSmall)
        if (session == null) {
            Footer(texts.accountWhy)
            Button(onClick = { showSignIn.value = true }) { Text(texts.signIn) }
        } else {
            Text(
                texts.signedInAs(session.email),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The label joins currentPlan, ": " and the shared plan name.
            Footer(texts.currentPlan + ": " + texts.planName(account.plan))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = { showPlans.value = true }) { Text(texts.plans) }
                TextButton(
                    onClick = { scope.launch { signOutAccount(account) } },
                    enabled = !busy.value,
                ) { Text(texts.signOut) }
            }
            TextButton(
                onClick = { showDelete.value = true },
                enabled = !busy.value,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) { Text(texts.deleteAccount) }
        }
        ProblemText(problem.value)
    }

    if (showSignIn.value) {
        SignInDialog(model = model, onDismiss = { showSignIn.value = false })
    }
    if (showPlans.value) {
        PlansDialog(model = model, onDismiss = { showPlans.value = false })
    }
    if (showDelete.value) {
        // The dialog cannot be dismissed while deletion runs.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showDelete.value = false },
            title = { Text(texts.deleteDialogTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(texts.deleteDialogBody)
                    Footer(texts.deleteDialogNote)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                    onClick = {
                        scope.launch {
                            // busy disables both buttons and dismissal for the length of the
                            // request.
                            busy.value = true
                            problem.value = null
                            try {
                                account.deleteAccount()
                                // The dialog closes only after deleteAccount returns; on failure
                                // it stays open and the text goes to the section's ProblemText,
                                // not to the dialog.
                                showDelete.value = false
                            } catch (e: Exception) {
                                // The exception is passed to rethrowIfCancelled before it is
                                // turned into a message.
                                rethrowIfCancelled(e)
                                // couldNotDelete and the described error are joined without a
                                // separator.
                                problem.value = texts.couldNotDelete + texts.describe(e)
                            } finally {
                                // finally re-enables the buttons on both success and failure.
                                busy.value = false
                            }
                        }
                    },
                ) { Text(texts.deleteConfirm) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDelete.value = false },
                    enabled = !busy.value,
                ) { Text(texts.cancel) }
            },
        )
    }
}

@Composable
fun SignedOutNotice(model: AppModel) {
    val texts = LocalTexts.current
    // Nothing is composed unless the account reports a server sign-out; signInOpen is remembered
    // only after this check, so it resets whenever the notice goes away.
    if (!model.account.signedOutByServer) return
    val signInOpen = remember { mutableStateOf(false) }
    // While sign-in is open, it replaces the notice entirely.
    if (signInOpen.value) {
        // Closing sign-in for any reason also dismisses the notice; remember(model) keeps one
        // lambda instance.
        val dismissSignInDialog =
            remember(model) {
                {
                    signInOpen.value = false
                    model.account.dismissSignedOutNotice()
                }
            }
        SignInDialog(model = model, onDismiss = dismissSignInDialog)
        // Returning here keeps the notice hidden while the sign-in dialog is shown.
        return
    }
    // Back, an outside tap and Cancel all dismiss the notice without signing in.
    AlertDialog(
        onDismissRequest = { model.account.dismissSignedOutNotice() },
        confirmButton = {
            TextButton(onClick = { signInOpen.value = true }) {
                Text(texts.signIn)
            }
        },
        dismissButton = {
            TextButton(onClick = { model.account.dismissSignedOutNotice() }) {
                Text(texts.cancel)
            }
        },
        title = { Text(texts.notice) },
        text = { Text(texts.signedOutNotice) },
    )
}

// Close button of the signed-out notice.
@Composable
private fun signedOutNoticeBody(
    model: AppModel,
    texts: Texts,
) {
    // Calls the same dismissal as Cancel in SignedOutNotice.
    TextButton(onClick = { model.account.dismissSignedOutNotice() }) { Text(texts.close) }
}
