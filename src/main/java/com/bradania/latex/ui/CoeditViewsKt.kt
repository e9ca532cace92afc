/*
 * Shows a dialog for a project session's coedit state, in one of three forms. A signed-out user
 * sees only a sign-in prompt. A session with no coedit project gets an offer to start one.
 * Otherwise the dialog lists the members from model.coediting, adds notes on pending edits and the
 * plan, and offers a stop or leave button. Every server action goes through the local act helper,
 * which runs on the composition's coroutine scope, keeps a shared busy flag and turns failures
 * into either the plans dialog or an error line. The remember-backed flags below open the sign-in,
 * plans and confirmation dialogs, which are drawn after the main AlertDialog.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.coedit.CoeditPlanLimitException
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.CoeditRole
import kotlinx.coroutines.launch

// Dialog for sharing a project in a coedit space, listing its members and
// offering to remove members or to stop or leave the coediting.
@Composable
fun CoeditDialog(model: AppModel, session: ProjectSession, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    val coediting = model.coediting
    // True while an act block runs. It disables the buttons and blocks dismissal by tapping
    // outside the dialog, so the dialog cannot close in the middle of an action.
    val working = remember { mutableStateOf(false) }
    // Only act sets this, when an exception other than a plan limit escapes the action block.
    val actionError = remember { mutableStateOf<String?>(null) }
    val signIn = remember { mutableStateOf(false) }
    val plans = remember { mutableStateOf(false) }
    // Holds the userId and email of the member waiting for removal. When it is null, no removal
    // confirmation is shown.
    val removeConfirm = remember { mutableStateOf<Pair<String, String>?>(null) }
    val leaveConfirm = remember { mutableStateOf(false) }
    // Read from the session on every recomposition. A null value means the project is not shared
    // yet, which selects the "start" form below.
    val project: CoeditProject? = session.coedit

    // Runs a coedit action while marking the dialog busy; a plan limit opens the plans dialog.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            working.value = true
            try {
                block()
            } catch (_: CoeditPlanLimitException) {
                plans.value = true
            } catch (_: Exception) {
                actionError.value = texts.coeditActionFailed
            } finally {
                // Runs on success and on failure alike, so the buttons are re-enabled after every
                // attempt.
                working.value = false
            }
        }
    }

    // onDismissRequest is remembered per onDismiss and checks working when it is called, so a tap
    // outside the dialog during an action does nothing. The Done button stays disabled for the
    // same span.
    AlertDialog(
        onDismissRequest = remember(onDismiss) { { if (!working.value) onDismiss() } },
        confirmButton = {
            TextButton(enabled = !working.value, onClick = onDismiss) { Text(texts.done) }
        },
        title = { Text(texts.coeditTitle) },
        text = {
            if (!model.user.isSignedIn) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(texts.coeditSignedInOnly, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { signIn.value = true }) { Text(texts.signIn) }
                }
                // Leaves the text lambda early, so no project content is drawn for a signed-out
                // user.
                return@AlertDialog
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows the in-space message with the project name when a project exists, and the
                // offer text otherwise.
                Text(
                    text = project?.name?.let { texts.coeditDialogInSpace(it) }
                        ?: texts.coeditDialogOffer,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (project == null) {
                    actionError.value?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Starting a coedit uploads the session's id, its file tree, its active path
                    // and its files through the model.
                    TextButton(enabled = !working.value, onClick = {
                        act {
                            model.createCoeditProject(
                                session.id,
                                session.tree(),
                                session.activePath,
                                session.files,
                            )
                        }
                    }) { Text(texts.coeditStart) }
                    // Ends the Column here when there is no project. Because project is a local
                    // val, the code after this point can treat it as non-null, as in
                    // project.isOwner() and project.plan.
                    return@Column
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                // The member list comes from model.coediting, not from session.coedit, and it
                // waits while coediting is loading.
                if (coediting.loading) {
                    Text(texts.coeditMembersLoading, style = MaterialTheme.typography.bodySmall)
                } else {
                    // If coediting holds no project, orEmpty leaves the list empty and no rows are
                    // drawn.
                    for (member in coediting.project?.members.orEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(member.userEmail, style = MaterialTheme.typography.bodySmall)
                                Text(
                                    text = when (member.role) {
                                        CoeditRole.OWNER -> texts.coeditRoleOwner
                                        CoeditRole.ADMIN -> texts.coeditRoleAdmin
                                        CoeditRole.MEMBER -> texts.coeditRoleMember
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // A remove button appears only when the current user is an admin of
                            // the project, the member is not the owner, and the member is not the
                            // current user. For example, an admin sees it next to a MEMBER row but
                            // never next to their own row.
                            if (
                                coediting.isAdmin(project) &&
                                member.role != CoeditRole.OWNER &&
                                member.userId != model.user.userId
                            ) {
                                // This button only stages the member in removeConfirm; the removal
                                // itself runs after confirmation.
                                TextButton(
                                    enabled = !working.value,
                                    onClick = {
                                        removeConfirm.value = member.userId to member.userEmail
                                    },
                                ) { Text(texts.coeditRemoveMemberAction) }
                            }
                        }
                    }
                }
                actionError.value?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The first matching case wins. A non-owner always sees the owner note, even when
                // edits are pending. An owner with, say, 3 unapproved edits sees the pending text
                // built with the count 3.
                Text(
                    text = when {
                        !project.isOwner() -> texts.coeditOwnerNote
                        coediting.unapprovedCount > 0 ->
                            texts.coeditEditsPendingInSpace(coediting.unapprovedCount)
                        else -> texts.coeditSharedInSpace
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = texts.coeditEmptyFolderNote,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // These two extra notes appear only while coediting reports unapproved edits.
                if (coediting.unapprovedCount > 0) {
                    Text(
                        text = texts.coeditPermissionCheckNote,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = texts.coeditTeXInSpaceNote,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = texts.coeditPlanString(project.plan),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // One button covers both cases: an owner stops the coediting and anyone else
                // leaves it, with labels chosen by isOwner.
                TextButton(
                    enabled = !working.value,
                    onClick = { leaveConfirm.value = true },
                ) {
                    Text(
                        if (project.isOwner()) texts.coeditStop else texts.coeditLeave,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
    if (signIn.value) {
        SignInDialog(model, { signIn.value = false })
    }
    if (plans.value) {
        // Opened by act when an action hits a plan limit, and closed by resetting the flag.
        PlansDialog(model, "plus") { plans.value = false }
    }
    // Destructures the staged userId and email, so the confirmation can show the email and the
    // removal can use the id.
    removeConfirm.value?.let { (id, email) ->
        ConfirmDialog(
            title = texts.coeditRemoveTitle(email),
            message = texts.coeditRemoveBody,
            confirm = texts.coeditRemove,
            destructive = true,
            onConfirm = {
                act {
                    // The smart cast from inside the Column does not reach here, so the safe call
                    // skips the removal when no project is present.
                    project?.removeMember(id)
                }
            },
            onDismiss = { removeConfirm.value = null },
        )
    }
    // project is checked again here because this code sits outside the Column where it was
    // smart-cast.
    if (leaveConfirm.value && project != null) {
        val owner = project.isOwner()
        ConfirmDialog(
            title = if (owner) texts.coeditStopTitle else texts.coeditLeaveTitle,
            message = if (owner) texts.coeditStopBody else texts.coeditLeaveBody,
            confirm = if (owner) texts.coeditStop else texts.coeditLeave,
            destructive = true,
            onConfirm = {
                act {
                    // closeCoedit receives the dialog's own coroutine scope together with the
                    // project.
                    session.closeCoedit(project, scope)
                }
            },
            onDismiss = { leaveConfirm.value = false },
        )
    }
}
