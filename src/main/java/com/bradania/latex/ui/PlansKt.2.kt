package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

// The "plus" section of the plans dialog: manage action for subscribers,
// yearly and monthly offers otherwise.
@Composable private fun plansDialogPlusSection(t: Texts, plan: Plan, ent: Entitlement?, app: FamilyModel, scope: CoroutineScope, account: AccountModel, billing: Billing, model: AppModel, yearlyAvailable: Boolean, me: String, busy: MutableState<String>, result: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(t.plusTitle, style = MaterialTheme.typography.titleMedium)
        Footer(t.plusBody)
        if (plan == Plan.PLUS) {
            // Skipped when there is no entitlement or it has no plusUntil, so subscribers may see
            // only the manage button.
            ent?.plusUntil?.let { Text(t.paidThrough(dateTime(t, it)), style = MaterialTheme.typography.bodySmall) }
            // Keyed on the objects the action captures, so the click handler is rebuilt only when
            // one of them changes. busy and result are state holders read at click time.
            val manage = remember(app, scope, account, t, billing, model) {
                {
                    plansDialogAct(app, scope, busy, t, billing, account, result, "manage") {
                        model.manageSubscription(account)
                    }
                }
            }
            OutlinedButton(manage, enabled = busy.value == null) { Text(t.manageSubscription) }
        } else {
            // Without yearly availability, neither offer is shown, not even monthly.
            if (yearlyAvailable) {
                val yp = billing.prices[Offer.PLUS_YEARLY]
                val mp = billing.prices[Offer.PLUS_MONTHLY]
                val waiting = billing.waiting
                // An offer is enabled only once its price has loaded and billing is not waiting.
                plansDialogOffer(busy, "yearly", t.yearly,
                    billing.yearlyPerMonth?.let { t.aboutPerMonth(it) },
                    yp?.let { "$it / ${t.perYear}" },
                    me == "plus", yp != null && !waiting,
                    remember(app, scope, account, t, billing) {
                        {
                            // The "yearly" tag matches the one given to plansDialogOffer above.
                            plansDialogAct(app, scope, busy, t, billing, account, result, "yearly") { billing.buy(Offer.PLUS_YEARLY) }
                        }
                    })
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
        // Shown for subscribers and non-subscribers alike. Which terms appear depends only on the
        // billing channel.
        Footer(if (billing.isPlay) t.plusTermsPlay else t.plusTermsPaddle)
    }
}

// Title of the plans dialog.
@Composable private fun plansDialogTitle(t: Texts) {
    Text(t.plans)
}
