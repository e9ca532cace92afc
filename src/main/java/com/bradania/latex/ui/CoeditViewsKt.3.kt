/*
 * Renders one co-edit project entry: a clickable header row with name, shared chip and
 * relay-status dot, then a status area that depends on ownership and socket state. Relay state and
 * presence come from per-project flows on the model, with remembered defaults when no flow exists.
 * A project counts as the user's own exactly when it has no share role. Owners with a connected
 * socket get either a share-request button or the federated-room panel; shared projects get only a
 * waiting hint while disconnected.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.coedit.CoeditPresence
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayState

@Composable
private fun SharedProject(model: AppModel, p: com.bradania.latex.core.coedit.CoeditProject,
    requesting: Boolean, onRequest: (CoeditProject) -> Unit, onEnterPass: (String) -> Unit,
    onOpen: () -> Unit, onCopyLink: () -> Unit) {
    val socketConnected = model.socketConnected
    // When the model holds no flow for this project id, a remembered default RelayState keyed to
    // the same id stands in, so the fields read below always have values.
    val rs by (model.relayState[p.projectId]?.collectAsState()
        ?: remember { mutableStateOf(RelayState(projectId = p.projectId)) })
    val presence by (model.coeditPresence[p.projectId]?.collectAsState()
        ?: remember { mutableStateOf(emptyMap<String, CoeditPresence>()) })
    val federated = rs.federationStatus == "federated"
    // Encrypted rooms count as locked until the key is unlocked; locked hides the join-link
    // button.
    val locked = rs.encrypted && !rs.unlocked     // viewer without key
    val isShared = p.shareRole != null
    val isMine = !isShared

    Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Text(p.name, color = Slate100, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        if (isShared) Chip("shared", Violet300, Blue700)
        // The dot and label read the project's own relayState, not rs, and fall back to offline
        // when it is null.
        val state = p.relayState ?: "offline"
        // Only the exact state live gets the teal tint at 0.25 alpha.
        Box(Modifier.size(9.dp).clip(CircleShape).background((if (state == "live") Teal400 else Slate500).copy(alpha = if (state == "live") 0.25f else 0f)))
        Spacer(Modifier.width(4.dp))
        Text(state, color = Slate400, fontSize = 11.sp)
    }
    if (isShared) Text(p.shareRole ?: "", color = Slate400, fontSize = 11.sp)

    // The early return leaves a disconnected shared project with just its header and role. A
    // connected shared project also shows nothing more, because the panel below needs isMine.
    if (!socketConnected && !isMine) {
        Text("joined — will open when your relay connects", color = Slate500, fontSize = 11.sp)
        return
    }

    // Federated-room panel — always reachable for the owner so the join link
    // is discoverable.
    if (isMine && socketConnected) {
        Spacer(Modifier.height(6.dp))
        if (federated) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(Teal400))
                Spacer(Modifier.width(6.dp))
                val nshare = rs.federatedUsers
                // Pluralises on the count: 1 gives person, 2 gives people.
                Text("shared to $nshare ${if (nshare == 1) "person" else "people"} · " +
                    "live-composing vs their editor.example/latex",
                    color = Slate400, fontSize = 11.sp)
                // Appended only when at least one presence entry exists, using the map size as the
                // online count.
                if (presence.isNotEmpty()) Text(" · ${presence.size} online", color = Slate500, fontSize = 11.sp)
            }
            Spacer(Modifier.height(5.dp))
            Text("Their files (images/figures like" +
                " \\includegraphics) don't sync — use a doc they already have, " +
                "or send it as a .zip from the project editor (✉).",
                color = Slate500, fontSize = 10.sp, lineHeight = 13.sp)
            // Needs both an unlocked room and a non-empty share link.
            if (!locked && rs.shareLink != "") {
                Spacer(Modifier.height(5.dp))
                OutlinedButton(onCopyLink, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), modifier = Modifier.height(30.dp)) {
                    Text("Copy join link", fontSize = 11.sp)
                }
            }
        } else {
            // Disabled while a request is in flight, so repeated taps cannot call onRequest again
            // until requesting clears.
            OutlinedButton(onClick = { onRequest(p) }, enabled = !requesting, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp), modifier = Modifier.height(32.dp)) {
                Text(if (requesting) "Sharing…" else "Share to editor.example/latex", fontSize = 11.sp)
            }
        }
    }
}
