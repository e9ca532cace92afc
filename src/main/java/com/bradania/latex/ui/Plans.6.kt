package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the owned mark, the purchase offers, or nothing beyond the title and body. When offers are
 * disabled and Pro is not owned, no purchase row appears.
 */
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
        when {
            // Ownership is checked first, so owners never see offers even when offers are enabled.
            model.proOwned -> Text(
                "✓ ${texts.owned}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            offersEnabled -> {
                // Free trial — only while holding Free.
                if (entitlement?.trialAvailable == true && plan == Plan.FREE) {
                    // Each row passes the same key to offer and act ("trial", "family", "pro");
                    // keep the pair equal when editing.
                    offer(pending, "trial", texts.tryFree, texts.tryFreeDetail, texts.planFree, false, true) {
                        act(family, scope, pending, texts, billing, model, message, "trial") {
                            trialBlock(model, billing)
                        }
                    }
                }
                val familyPrice = billing.prices[Offer.PRO_FAMILY]
                // The family row replaces the Pro row, so only one purchase row shows. With no
                // family price, the Pro row shows instead.
                if (family.eligible && familyPrice != null) {
                    offer(pending, "family", texts.familyPriceTitle, texts.familyPriceDetail,
                        familyPrice, true, !billing.waiting) {
                        act(family, scope, pending, texts, billing, model, message, "family") {
                            familyBlock(billing)
                        }
                    }
                } else {
                    offer(pending, "pro", texts.buyPro, null,
                        billing.prices[Offer.PRO], true,
                        enabled = billing.prices[Offer.PRO] != null && !billing.waiting) {
                        act(family, scope, pending, texts, billing, model, message, "pro") {
                            proBlock(billing)
                        }
                    }
                    // One quiet line opens the family code-entry field.
                    if (family.offersCode && familyPrice != null) {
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
