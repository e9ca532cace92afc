package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Texts

@Composable
fun PlansDialog(
    account: AccountModel,
    family: FamilyModel,
    billing: Billing,
    t: Texts,
) {
    val scope = rememberCoroutineScope()
    // Holds the id of the offer whose purchase is running, or null when idle.
    var busy by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }

    fun act(id: String, op: suspend () -> Unit) {
        // Only one purchase runs at a time; taps while another is in flight are dropped rather
        // than queued.
        if (busy != null) return
        busy = id
        // Read before the purchase starts, so the failure message reflects whether a code was
        // already stored when the user tapped, not anything the attempt itself stored.
        val codeSent = id == "family" && family.storedCode() != null
        launchAction(scope,
            onError = { e ->
                if (e is BradaniaApiError && e.code in setOf("already_owned", "already_subscribed")) {
                    // already owned: refresh the entitlement instead of reporting an error
                    runCatching { account.refresh() }
                } else if (id == "family") {
                    problem = family.purchaseFailed(t, e, billing.isPlay(), codeSent)
                } else {
                    problem = describe(t, e)
                }
            },
            onDone = { busy = null },
            op = op
        )
    }

    /** One purchasable option; shows a spinner in place of the price while its own purchase runs. */
    @Composable
    fun offer(
        id: String,
        title: String,
        detail: String?,
        price: String?,
        prominent: Boolean,
        enabled: Boolean,
        onClick: () -> Unit,
    ) {
        val content: @Composable () -> Unit = {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Taking the remaining width pushes the price to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(title, fontWeight = FontWeight.SemiBold)
                    if (detail != null) {
                        Text(detail, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Only the offer that started the purchase shows the spinner.
                if (busy == id) {
                    SmallSpinner()
                } else if (price != null) {
                    Text(price, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Every offer is disabled while any purchase runs, matching the guard in act; busy is
        // cleared again in onDone.
        val clickable = enabled && busy == null
        if (prominent) {
            Button(onClick, Modifier.fillMaxWidth(), enabled = clickable) { content() }
        } else {
            OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled = clickable) { content() }
        }
    }
}
