package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

// Scrollable content of the plans dialog: title, plan status, plan table,
// purchase and restore actions, plan sections and legal links.
@Composable
fun PlansDialogContent(
    source: String,
    model: AppModel,
    signedIn: Boolean,
    account: AccountModel,
    billing: Billing,
    checking: MutableState<Boolean>,
    showSignIn: MutableState<Boolean>,
    signingIn: MutableState<Boolean>,
    messageBody: MutableState<String?>,
    texts: Texts,
    entitlement: Entitlement?,
    plan: Plan,
    scope: CoroutineScope,
    family: FamilyModel,
) {
    // Width is capped at 560dp and the column scrolls, so the whole dialog stays reachable on
    // short screens.
    Column(
        modifier = Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Quillmark", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            val status = when (plan) {
                Plan.PRO -> texts.statusPro
                Plan.PLUS -> texts.statusPlus
                // With no entitlement or no trial end, statusTrial gets an empty string rather
                // than a formatted date.
                Plan.TRIAL -> texts.statusTrial(entitlement?.trialEnds?.let { text -> dateTime(texts, text) } ?: "")
                Plan.FREE -> texts.statusFree
            }
            Text(status, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        PlanTable(model.ai.fixOffered, model.bradania.available)

        // Signed-out users still see the table and sections, with this prompt opening the sign-in
        // flow.
        if (!signedIn) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(texts.signInToBuyNote, style = MaterialTheme.typography.bodyMedium)
                Button(onClick = { showSignIn.value = true }) { Text(texts.signInToBuy) }
            }
        }

        // The retry appears only when signed in, the last load failed and no prices are held, so
        // prices from an earlier successful load keep the retry hidden.
        if (signedIn && billing.loadFailed && billing.prices.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(texts.storeUnavailable, style = MaterialTheme.typography.bodyMedium)
                OutlinedButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "load") { loadFromStore(billing) } }) { Text(texts.tryAgain) }
            }
        }

        if (billing.waiting) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A pending Play payment offers no button here; browser checkout gets a manual
                // check, since its purchase is not reported back by itself.
                Text(if (billing.isPlay()) texts.pendingPayment else texts.waitingBrowser, style = MaterialTheme.typography.bodyMedium)
                if (!billing.isPlay()) {
                    OutlinedButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "check") { checkPurchaseFromBrowser(billing) } }) { Text(texts.checkPurchase) }
                }
            }
        }

        // Both plan sections always render; the source only decides order, so opening from "plus"
        // puts the Plus section above Pro and every other source leads with Pro.
        if (source == "plus") {
            PlansDialogPlusSection(texts, plan, entitlement, family, scope, account, billing, model, signedIn, source, checking, messageBody)
            PlansDialogProSection(texts, account, signedIn, entitlement, plan, family, scope, billing, checking, messageBody, signingIn)
        } else {
            PlansDialogProSection(texts, account, signedIn, entitlement, plan, family, scope, billing, checking, messageBody, signingIn)
            PlansDialogPlusSection(texts, plan, entitlement, family, scope, account, billing, model, signedIn, source, checking, messageBody)
        }

        // The paddlePriceNote footer and the refund link below show only when billing is not Play.
        if (!billing.isPlay()) Footer(texts.paddlePriceNote)

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (signedIn) {
                // Play restores purchases tied to the account, while other billing asks the store
                // to check for a completed purchase.
                if (billing.isPlay()) {
                    TextButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "restore") { restorePurchases(billing, account) } }) { Text(texts.restorePurchases) }
                } else {
                    TextButton(onClick = { plansDialogAct(family, scope, checking, texts, billing, account, messageBody, "check") { checkPurchaseFromStore(billing) } }) { Text(texts.checkPurchase) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { model.platform.openUrl(texts.privacyUrl) }) { Text(texts.privacy, style = MaterialTheme.typography.bodySmall) }
                if (!billing.isPlay()) {
                    TextButton(onClick = { model.platform.openUrl(texts.refundUrl) }) { Text(texts.refundPolicy, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
