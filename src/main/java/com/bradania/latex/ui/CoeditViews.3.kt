package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.CoeditState
import com.bradania.latex.core.coedit.RelayState

/**
 * Settings body for one shared project. Every action that changes project state goes through act
 * and is disabled while busy. Copy link and Remove ignore busy.
 */
@Composable
private fun SharedProject(
    model: AppModel,
    project: CoeditProject,
    busy: Boolean,
    act: (suspend () -> Unit) -> Unit,
    onRemove: (Pair<String, String>) -> Unit,
    onEnd: () -> Unit,
    onForget: () -> Unit,
) {
    val texts = LocalTexts.current
    val status by project.status.collectAsState()
    val relayState by project.relayState.collectAsState()
    val presence by project.presence.collectAsState()
    val people = project.people
    Text(coeditStatus(texts, status), style = MaterialTheme.typography.titleSmall)

    // Once the project has ended, only the status, an explanation and Forget are shown. The early
    // return skips invites, members, the Git setting and the end button.
    val ended = status as? CoeditProject.Status.Ended
    if (ended != null) {
        if (ended.ending == CoeditProject.Ending.DELETED) {
            Text(texts.coeditGone, style = MaterialTheme.typography.bodyMedium)
        }
        Text(texts.coeditLeaveBody, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onForget, enabled = !busy) { Text(texts.coeditForget) }
        return
    }

    if (project.isOwner) {
        HorizontalDivider()
        Text(texts.coeditInvites, style = MaterialTheme.typography.titleSmall)
        // Invites for which project.link returns null are skipped rather than shown without a
        // link.
        relayState?.invites.orEmpty().forEach { invite ->
            val link = project.link(invite.invite) ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(link.ltr(), modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { model.platform.copyText(link) }) {
                    Text(texts.coeditCopyLink)
                }
                TextButton(onClick = { act { project.revoke(invite) } }, enabled = !busy) {
                    Text(texts.coeditRevoke)
                }
            }
        }
        // New invites are always created for a writer seat.
        OutlinedButton(onClick = { act { model.coeditInvite(project, RelayState.Seat.WRITER, null) } }, enabled = !busy) {
            Text(texts.coeditInviteLink)
        }
        Footer(texts.coeditInvitesFooter)

        // Requests are read again only when relayState emits a new value. Any other change to
        // project.requests is not reflected until then.
        val requests = remember(relayState) { project.requests }
        if (requests.isNotEmpty()) {
            HorizontalDivider()
            Text(texts.coeditRequests, style = MaterialTheme.typography.titleSmall)
            requests.forEach { request ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text(request.email, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        if (request.verified) texts.coeditVerified else texts.coeditUnverified,
                        color = if (request.verified)
                            MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (request.anotherDevice) {
                        Text(texts.coeditAnotherDevice, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button(onClick = { act { project.approve(request) } }, enabled = !busy) {
                            Text(texts.coeditApprove)
                        }
                        OutlinedButton(onClick = { act { project.decline(request) } }, enabled = !busy) {
                            Text(texts.coeditDecline)
                        }
                    }
                }
            }
        }
    } else if (relayState?.owner == project.state.account) {
        // This device is not the owner, but the relay names this account as owner. A null
        // relayState never matches unless the account is also null.
        Footer(texts.coeditOwnerElsewhere)
    }

    // Pending members do not see the member list.
    if (project.state.role != CoeditState.Role.PENDING) {
        HorizontalDivider()
        Text(texts.coeditMembers, style = MaterialTheme.typography.titleSmall)
        relayState?.members.orEmpty().forEach { member ->
            MemberRow(member, project, people, presence, onRemove)
        }
    }

    // If another member keeps Git, everyone sees who it is, with "?" when the email is unknown.
    // Otherwise only the owner gets the toggle.
    when (val role = project.gitRole) {
        is CoeditProject.GitRole.Other ->
            Text(texts.coeditGitOther(role.email ?: "?"), style = MaterialTheme.typography.bodySmall)
        else -> if (project.isOwner) {
            HorizontalDivider()
            SettingSwitch(
                title = texts.coeditGitKeeper,
                checked = role == CoeditProject.GitRole.Keeper,
                onChange = { on ->
                    act {
                        // The switch only reflects Keeper, so turning it off calls
                        // standDownGitKeeper and turning it on calls becomeGitKeeper.
                        if (on) project.becomeGitKeeper() else project.standDownGitKeeper()
                    }
                },
            )
            Footer(texts.coeditGitKeeperFooter)
        }
    }
    HorizontalDivider()
    Footer(texts.coeditPrivacy)
    TextButton(
        onClick = onEnd,
        enabled = !busy,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text(coeditEndLabel(project, texts)) }
}

/**
 * One member entry: name, presence, role, an owner-only Remove button and an optional
 * another-device note.
 */
@Composable
private fun MemberRow(
    member: RelayState.Member,
    project: CoeditProject,
    people: Map<String, String>,
    presence: Map<String, CoeditPresence>,
    onRemove: (Pair<String, String>) -> Unit,
) {
    val texts = LocalTexts.current
    val iam = member.accountId == project.state.ownerId
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                buildAnnotatedString {
                    // Members missing from people fall back to the unknown-name text. Remove
                    // passes the same fallback.
                    append(people[member.accountId] ?: texts.coeditNameUnknown)
                    if (iam) {
                        append(" ")
                        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
                            append(texts.coeditYou)
                        }
                    }
                },
                modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodyLarge,
            )
            // No presence entry, or a null label, shows nothing.
            presence[member.accountId]?.label(texts)?.let { label ->
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(member.role.humanName(texts), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            if (project.isOwner) {
                // Removal is handed to onRemove as (accountId, shown name). This row does not
                // remove the member itself.
                TextButton(onClick = { onRemove(member.accountId to (people[member.accountId] ?: texts.coeditNameUnknown)) }) {
                    Text(texts.coeditRemove)
                }
            }
        }
        if (member.anotherDevice) {
            Text(texts.coeditAnotherDevice, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
