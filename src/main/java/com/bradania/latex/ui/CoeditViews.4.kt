package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditPresence
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayState

// One project member: name with roles, current presence, and a remove button for the owner.
@Composable
private fun MemberRow(
    member: RelayState.Member,
    project: CoeditProject,
    people: Map<String, String>,
    presence: Map<String, CoeditPresence>,
    onRemove: (Pair<String, String>) -> Unit,
) {
    val t = LocalTexts.current
    val devices = member.devices.map { it.device }
    // Uses the first device that has a known name, falling back to the raw account.
    val displayName = devices.firstNotNullOfOrNull { people[it] } ?: member.account
    val pres = devices.firstNotNullOfOrNull { presence[it] }
    // When relay state is null, nobody counts as relay owner.
    val isRelayOwner = member.account == project.relayState.value?.owner
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            val roles = buildList {
                if (member.account == project.state.account) add(t.coeditYou)
                if (isRelayOwner) add(t.coeditOwner)
            }
            Text(
                text = if (roles.isEmpty()) displayName else "$displayName (${roles.joinToString(", ")})",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (pres != null) {
                val file = pres.file
                val line = pres.line
                // Shows a location only when both file and line are known.
                val where =
                    if (file != null && line != null) t.coeditWhere(file, line.toString())
                    else t.coeditOnline
                Text(
                    text = where,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Only the project owner sees this button, and never on the relay owner's row, so the
        // relay owner cannot be removed from here.
        if (project.isOwner && !isRelayOwner) {
            TextButton(
                onClick = remember(onRemove, member, displayName) { { onRemove(displayName to member.account) } },
                modifier = Modifier.widthIn(max = 160.dp),
            ) {
                Text(t.coeditRemove, textAlign = TextAlign.Center)
            }
        }
    }
}
