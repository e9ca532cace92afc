/*
 * Compose screens for coediting: a settings page for sign-in and development relay fields, a
 * dialog that starts sharing or manages a shared project, and a dialog that checks an invite link
 * and then requests to join. Buttons do not call the project directly. They hand a suspend
 * function to coeditDialogAct or actJoin, which sets a busy flag, clears the old problem text and
 * launches the work on the composable's coroutine scope. While busy is set, a second action is
 * ignored, buttons are disabled and dismissal is refused. Failures become text through
 * describeCoedit. Project status, relay state and presence are read from flows, so changes on the
 * relay redraw the dialog.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditCryptoError
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta
import com.bradania.latex.core.coedit.CoeditPresence
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.CoeditState
import com.bradania.latex.core.coedit.RelayError
import com.bradania.latex.core.coedit.RelayState
import kotlinx.coroutines.CoroutineScope

/** The coedit settings dialog. */
@Composable
fun CoeditSettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    // Local to this page: the flag only controls whether SignInDialog is drawn after the settings
    // page.
    val t = LocalTexts.current
    val settings = model.settings
    var signIn by remember { mutableStateOf(false) }

    SettingsPage(t.coedit, onDismiss, 12.dp) {
        // The account section reads the session on each recomposition. After signing in through
        // SignInDialog, the text switches to the signed-in line without further wiring.
        val account = model.account.session
        if (account == null) {
            Text(t.coeditAccountWhy, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { signIn = true }) { Text(t.signIn) }
        } else {
            Text(t.signedInAs(account.email), style = MaterialTheme.typography.bodyMedium)
        }
        Footer(t.coeditAbout)
        // These fields appear only on development builds. Every keystroke is written straight into
        // settings through the function classes at the end of this file, with no local buffer.
        if (model.platform.isDevelopment) {
            HorizontalDivider()
            OutlinedTextField(
                value = settings.devCoedit,
                onValueChange = CoeditSettingsChangeDevCoedit(settings),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Relay URL") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            OutlinedTextField(
                value = settings.devCoeditEmail,
                onValueChange = CoeditSettingsChangeDevCoeditEmail(settings),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
    }
    if (signIn) SignInDialog(model = model, onDismiss = { signIn = false })
}

/** Human text for a project's state. */
fun Texts.coeditStatus(status: CoeditProject.Status): String = when (status) {
    CoeditProject.Status.Synced -> coeditSynced
    is CoeditProject.Status.Sending -> coeditSending
    CoeditProject.Status.Connecting -> coeditConnecting
    is CoeditProject.Status.Offline -> coeditOffline
    CoeditProject.Status.Waiting -> coeditWaiting
    is CoeditProject.Status.Ended -> when (status.ending) {
        CoeditProject.Ending.REMOVED -> coeditRemoved
        else -> coeditEnded
    }
}

/** Turns a coedit failure into a sentence the person can act on. */
fun Texts.describeCoedit(e: Throwable): String = when {
    e is RelayError && e.code == "plan_required" -> coeditNeedsPlus
    e is RelayError && (e.code == "no_invite" || e.code == "invite_expired") -> coeditInviteGone
    e is RelayError && e.code == "too_many_projects" -> coeditTooManyProjects
    e is RelayError -> somethingWrong("${e.status} ${e.code}")
    e is CoeditCryptoError -> coeditNotInvite
    else -> describe(e)
}

/**
 * Manages coediting for the session's project. With no shared project it offers sign-in or start;
 * otherwise it shows SharedProject. The confirmation, plans and sign-in dialogs are drawn
 * alongside, driven by the MutableState flags below.
 */
@Composable
fun CoeditDialog(
    model: AppModel,
    session: ProjectSession,
    project: CoeditProject?,
    onDismiss: () -> Unit,
) {
    val coediting = model.coediting
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    // The MutableState objects are passed as a whole, not as values, so coeditDialogAct can flip
    // busy, problem and plans from inside the launched coroutine.
    val plans = remember { mutableStateOf(false) }
    val signIn = remember { mutableStateOf(false) }
    // Holds (display name, account) for the member awaiting removal confirmation. Null means no
    // remove dialog is open.
    val removing = remember { mutableStateOf<Pair<String, String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val confirmEnd = remember { mutableStateOf(false) }

    // Keyed on scope and texts only. The states are remembered objects that keep their identity,
    // so the same act instance stays valid across recompositions.
    val act = remember(scope, texts) { CoeditDialogActFunction(scope, busy, problem, texts, plans) }

    // The dialog can't be closed while an action is running.
    val close: () -> Unit = { if (!busy.value) onDismiss() }
    AppDialog(onDismissRequest = close, title = { Text(texts.coedit) }, dismiss = {
        TextButton(onClick = close, enabled = !busy.value) { Text(texts.done) }
    }) {
        Column(
            Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The session holds the project once sharing starts, before the caller passes it in.
            val shared = project ?: session.coedit
            // Without an identity, the prompt and button lead to sign-in. Start is offered only
            // once an identity exists.
            if (shared == null) {
                Text(
                    if (coediting.identity == null) texts.coeditAccountWhy else texts.coeditAbout,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (coediting.identity == null) {
                    Button(onClick = { signIn.value = true }) { Text(texts.signIn) }
                } else {
                    Button(enabled = !busy.value, onClick = {
                        act { coeditDialogStart(session, coediting, scope) }
                    }) { BusyLabel(busy.value, texts.coeditStart) }
                }
            } else {
                SharedProject(
                    model,
                    shared,
                    busy.value,
                    act,
                    { removing.value = it },
                    { confirmEnd.value = true },
                    { coediting.forget(session.project.dir); session.attach(null, scope) },
                )
            }
            ProblemText(problem.value)
        }
    }
    if (plans.value) PlansDialog(model, "plus") { plans.value = false }
    if (signIn.value) SignInDialog(model, onDismiss = { signIn.value = false })
    // The title uses the display name, but only the account string goes to the relay. The project
    // is re-read at confirm time, in case the session attached one after the dialog opened.
    removing.value?.let { (name, account) ->
        ConfirmDialog(
            texts.coeditRemoveTitle(name), texts.coeditRemoveBody, texts.coeditRemove, destructive = true,
            onConfirm = { act { coeditDialogRemoveAccount(project ?: session.coedit, account) } },
            onDismiss = { removing.value = null },
        )
    }
    val ending = project ?: session.coedit
    // Both conditions are needed: the flag may stay set after leaving detaches the session, and
    // then no dialog is drawn. The owner sees stop wording; a member sees leave wording.
    if (confirmEnd.value && ending != null) {
        val owner = ending.isOwner
        ConfirmDialog(
            if (owner) texts.coeditStopTitle else texts.coeditLeaveTitle,
            if (owner) texts.coeditStopBody else texts.coeditLeaveBody,
            if (owner) texts.coeditStop else texts.coeditLeave,
            destructive = true,
            onConfirm = { act { coeditDialogLeave(ending, session, scope) } },
            onDismiss = { confirmEnd.value = false },
        )
    }
}

/** Runs one coedit action at a time; a failure is shown as the problem text,
 *  and a "plan_required" relay error also opens the plans prompt. */
internal fun coeditDialogAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    texts: Texts,
    plans: MutableState<Boolean>,
    work: suspend () -> Unit,
) {
        // Busy is set synchronously, before the coroutine starts. A second tap in the same frame
        // therefore returns here instead of launching twice.
        if (busy.value) return
        busy.value = true
        problem.value = null
        // onDone is where busy is cleared. onError both records the sentence and, for
        // plan_required, raises the plans prompt that CoeditDialog draws.
        scope.launchAction(
            onError = { error ->
                problem.value = texts.describeCoedit(error)
                if (error is RelayError && error.code == "plan_required") plans.value = true
            },
            onDone = { busy.value = false },
            block = work,
        )
}

/**
 * Body of the dialog for a project that is being shared. An ended project shows only the forget
 * path. Otherwise sections appear in order: owner invites and join requests, members, git keeper,
 * privacy note, and the stop or leave button.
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
    // Collecting these flows subscribes this composable, so a status change, a new relay snapshot
    // or a presence update recomposes this section.
    val status by project.status.collectAsState()
    val relayState by project.relayState.collectAsState()
    val presence by project.presence.collectAsState()
    val people = project.people
    Text(texts.coeditStatus(status), style = MaterialTheme.typography.titleSmall)

    // The early return hides every later section once the project has ended. The person can only
    // read why and forget it locally.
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
        relayState?.invites.orEmpty().forEach { invite ->
            val link = project.link(invite.invite) ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(link.ltr(), modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { model.platform.copyText(link) }) {
                    Text(texts.coeditCopyLink)
                }
                // Revoking removes the invite on the relay. The row disappears when the next
                // relayState arrives, not when this call returns.
                TextButton(onClick = { act { sharedProjectRevoke(project, invite) } }, enabled = !busy) {
                    Text(texts.coeditRevoke)
                }
            }
        }
        OutlinedButton(onClick = { act { sharedProjectCopyInviteLink(model, project) } }, enabled = !busy) {
            Text(texts.coeditInviteLink)
        }
        Footer(texts.coeditInvitesFooter)

        // Keyed on relayState, so project.requests is read again only when a new relay snapshot
        // arrives, not on every recomposition.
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
                        Button(onClick = { act { approveRequest(project, request) } }, enabled = !busy) {
                            Text(texts.coeditApprove)
                        }
                        OutlinedButton(onClick = { act { declineRequest(project, request) } }, enabled = !busy) {
                            Text(texts.coeditDecline)
                        }
                    }
                }
            }
        }
    } else if (relayState?.owner == project.state.account) {
        Footer(texts.coeditOwnerElsewhere)
    }

    // A pending member has not been admitted yet, so the member list is withheld until the role
    // changes.
    if (project.state.role != CoeditState.Role.PENDING) {
        HorizontalDivider()
        Text(texts.coeditMembers, style = MaterialTheme.typography.titleSmall)
        relayState?.members.orEmpty().forEach { member ->
            MemberRow(member, project, people, presence, onRemove)
        }
    }

    // Another member as git keeper shows their email, or "?" when unknown. Otherwise only the
    // owner gets the switch; a non-owner sees nothing here.
    when (val role = project.gitRole) {
        is CoeditProject.GitRole.Other ->
            Text(texts.coeditGitOther(role.email ?: "?"), style = MaterialTheme.typography.bodySmall)
        else -> if (project.isOwner) {
            HorizontalDivider()
            SettingSwitch(
                label = texts.coeditGitKeeper,
                checked = role == CoeditProject.GitRole.Keeper,
                onChange = { on ->
                    // The switch only reflects Keeper, so turning it off stands down and turning it
                    // on becomes the keeper.
                    act { applyGitKeeper(project, on) }
                },
            )
            Footer(texts.coeditGitKeeperFooter)
        }
    }
    HorizontalDivider()
    Footer(texts.coeditPrivacy)
    // The same button stops sharing for the owner and leaves for a member. onEnd only opens the
    // confirmation; the work runs after confirming.
    TextButton(
        onClick = onEnd,
        enabled = !busy,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text(if (project.isOwner) texts.coeditStop else texts.coeditLeave) }
}

// One project member: name with roles, current presence, and a remove button for the owner.
@Composable
private fun MemberRow(
    member: RelayState.Member,
    project: CoeditProject,
    people: Map<String, String>,
    presence: Map<String, CoeditPresence>,
    onRemove: (Pair<String, String>) -> Unit,
) {
    // A member may have several devices. The name comes from the first device with a known name,
    // and the account id is used when none has one.
    val t = LocalTexts.current
    val devices = member.devices.map { it.device }
    val displayName = devices.firstNotNullOfOrNull { people[it] } ?: member.account
    // Presence likewise comes from the first device that reports any, so one online device is
    // enough to show the member as online.
    val pres = devices.firstNotNullOfOrNull { presence[it] }
    // Read from the flow's current value rather than a collected state. It is refreshed because
    // SharedProject recomposes this row when relayState changes.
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
        // The owner can remove others but never sees a remove button on the relay owner's own row.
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

/** 邀请链接 → 核验 → 加入。
 *  `link` 非空且已有身份时，弹出即自动核验一次。 */
@Composable
fun CoeditJoinDialog(
    model: AppModel,
    link: String,
    onJoined: (Project) -> Unit,
    onDismiss: () -> Unit,
) {
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    val coediting = model.coediting
    // Initialised from link on first composition only. Later changes to the link parameter do not
    // reset the field.
    val linkText = remember { mutableStateOf(link) }
    val invite = remember { mutableStateOf<Pair<CoeditInvite, CoeditInviteMeta>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val signInShown = remember { mutableStateOf(false) }

    // Remembered against texts, scope and coediting. It reads linkText and busy from their
    // MutableState objects at call time, so it never uses stale values.
    val verify = remember(texts, scope, coediting) {
        {
            // The parse only screens the text; `coeditJoinDialogCheck` is given the raw `linkText`.
            val parsed = CoeditInvite.parse(linkText.value)
            // A parse failure is reported at once, without busy and without any network call.
            if (parsed == null) errorText.value = texts.coeditNotInvite
            else actJoin(scope, busy.value, { busy.value = it }, { errorText.value = it }, texts) {
                coeditJoinDialogCheck(coediting, linkText, invite)
            }
        }
    }
    // Runs once per dialog instance. Opened from a link while signed in, the invite is checked
    // without a tap; otherwise the person presses check.
    LaunchedEffect(Unit) { if (link.isNotEmpty() && coediting.identity != null) verify() }

    // Dismissal is refused while a check or join is running, matching the disabled cancel button.
    val requestDismiss = { if (!busy.value) onDismiss() }
    AlertDialog(
        onDismissRequest = requestDismiss,
        title = { Text(texts.coeditJoin) },
        text = {
            CoeditJoinDialogBody(
                texts, coediting, linkText, busy, invite, errorText, scope, model, onDismiss, onJoined, signInShown,
            )
        },
        confirmButton = { CoeditJoinDialogConfirm(verify, invite, busy, linkText, texts) },
        dismissButton = { CoeditJoinDialogDismiss(onDismiss, busy, texts) },
    )
    if (signInShown.value)
        SignInDialog(model, onDismiss = { signInShown.value = false })
}

// 忙碌时忽略；否则清空错误并启动动作，失败时写入错误，结束后解除忙碌。
private fun actJoin(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    texts: Texts,
    action: suspend () -> Unit,
) {
    if (busy) return
    setBusy(true)
    setError(null)
    // Unlike coeditDialogAct, no plans prompt is raised here; every failure only becomes error
    // text.
    scope.launchAction({ setError(texts.describeCoedit(it)) }, { setBusy(false) }, action)
}

/**
 * Body of the join dialog: the editable link, the checked invite with its request button, a
 * sign-in prompt when there is no identity, and the latest problem.
 */
@Composable
private fun CoeditJoinDialogBody(
    texts: Texts,
    coediting: Coediting,
    joinCode: MutableState<String>,
    joinBusy: MutableState<Boolean>,
    joinInvite: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
    joinProblem: MutableState<String?>,
    scope: CoroutineScope,
    model: AppModel,
    onClose: () -> Unit,
    onJoined: (Project) -> Unit,
    signInRequested: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.widthIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(texts.coeditJoinHint, style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = joinCode.value,
            // Editing the code drops any checked invite and its problem.
            onValueChange = { joinCode.value = it; joinInvite.value = null; joinProblem.value = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !joinBusy.value,
            label = { Text(texts.coeditInvites) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // A checked invite is present only after coeditJoinDialogCheck succeeded and the code has
        // not been edited since.
        val confirm = joinInvite.value
        if (confirm != null) {
            val (invite, meta) = confirm
            Text(meta.name, style = MaterialTheme.typography.titleMedium)
            Text(
                texts.coeditOwnerIs(meta.owner), style = MaterialTheme.typography.bodySmall,
            )
            // The join captures this particular invite and meta. Editing the field clears
            // joinInvite, which removes this button, so a join never goes out for text changed
            // after the check.
            val onRequest = remember(scope, texts, coediting, invite, meta, model, onClose, onJoined) {
                {
                    actJoin(scope, joinBusy.value, { joinBusy.value = it }, { joinProblem.value = it }, texts) {
                        coeditJoinDialogJoin(coediting, invite, meta, model, onClose, onJoined)
                    }
                }
            }
            Button(onClick = onRequest, enabled = !joinBusy.value) {
                BusyLabel(joinBusy.value, texts.coeditRequestJoin)
            }
            Footer(texts.coeditJoinFooter)
        }
        // Without an identity, the person can still paste and check, but is asked to sign in
        // first.
        if (coediting.identity == null) {
            Text(
                texts.coeditAccountWhy, style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = { signInRequested.value = true }) {
                Text(texts.signIn)
            }
        }
        ProblemText(joinProblem.value)
    }
}

/** Shows the check button only while no invite has been checked yet. */
@Composable
private fun CoeditJoinDialogConfirm(
    onCheck: () -> Unit,
    joinInvite: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
    joinBusy: MutableState<Boolean>,
    joinCode: MutableState<String>,
    texts: Texts,
) {
    if (joinInvite.value == null) {
        Button(
            onClick = onCheck,
            enabled = !joinBusy.value && !joinCode.value.isBlank(),
        ) {
            BusyLabel(joinBusy.value, texts.coeditCheck)
        }
    }
}

/**
 * Cancel is disabled while busy, so it cannot close the dialog under a running action.
 */
@Composable
private fun CoeditJoinDialogDismiss(
    onCancel: () -> Unit,
    joinBusy: MutableState<Boolean>,
    texts: Texts,
) {
    TextButton(onClick = onCancel, enabled = !joinBusy.value) {
        Text(texts.cancel)
    }
}

/** Approve a request in [project]. */
suspend fun approveRequest(project: CoeditProject, request: CoeditProject.Request) {
    project.approve(request)
}

/** Decline a request in [project]. */
suspend fun declineRequest(project: CoeditProject, request: CoeditProject.Request) {
    project.decline(request)
}

/**
 * Asks the project for an invite and copies its link. The new invite row appears when the relay
 * state refreshes.
 */
suspend fun sharedProjectCopyInviteLink(model: AppModel, coeditProject: CoeditProject) {
    model.platform.copyText(coeditProject.invite().link)
}

/**
 * Only the invite's token goes to the project; the rest of the relay entry is ignored.
 */
suspend fun sharedProjectRevoke(coeditProject: CoeditProject, invite: RelayState.Invite) {
    coeditProject.revoke(invite.invite)
}

/**
 * A class implementing the function type. CoeditDialog can remember one instance that binds its
 * states and passes it to SharedProject as a plain callback.
 */
class CoeditDialogActFunction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val texts: Texts,
    private val plans: MutableState<Boolean>,
) : (suspend () -> Unit) -> Unit {
    override fun invoke(block: suspend () -> Unit) {
        coeditDialogAct(scope, busy, problem, texts, plans, block)
    }
}

/**
 * Leave runs first. If it throws, the session is not detached and the error shows as the problem
 * text.
 */
suspend fun coeditDialogLeave(coeditProject: CoeditProject, session: ProjectSession, scope: CoroutineScope) {
    coeditProject.leave()
    session.attach(null, scope)
}

/**
 * With no project there is nothing to remove, and the call completes without error.
 */
suspend fun coeditDialogRemoveAccount(coeditProject: CoeditProject?, account: String) {
    coeditProject?.remove(account)
}

/**
 * The session is saved before sharing begins. The project started on the relay then matches what
 * is on disk, and the result is attached to the session.
 */
suspend fun coeditDialogStart(session: ProjectSession, coediting: Coediting, scope: CoroutineScope) {
    session.save()
    session.attach(coediting.start(session.project), scope)
}

/**
 * Reads the field at run time, not when check was tapped. Any failure in describe propagates to
 * actJoin, which shows it as error text.
 */
suspend fun coeditJoinDialogCheck(
    coediting: Coediting,
    input: MutableState<String>,
    found: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
) {
    val text = input.value
    found.value = coediting.describe(text)
}

/**
 * Order matters. The library is reloaded so the joined project is listed, the dialog closes, and
 * only then does the caller receive the project to open. A failed join skips all three.
 */
suspend fun coeditJoinDialogJoin(
    coediting: Coediting,
    invite: CoeditInvite,
    meta: CoeditInviteMeta,
    model: AppModel,
    onDismiss: () -> Unit,
    onJoined: (Project) -> Unit,
) {
    val coeditProject = coediting.join(invite, meta, model.library)
    model.reload()
    onDismiss()
    onJoined(coeditProject)
}

/** Turn the project's git keeper on or off. */
suspend fun applyGitKeeper(project: CoeditProject, on: Boolean) {
    project.setGitKeeper(on)
}

/**
 * Function object for the relay URL field: each edit goes straight to settings.changeDevCoedit.
 */
class CoeditSettingsChangeDevCoedit(
    private val settings: AppSettings,
) : (String) -> Unit {
    override fun invoke(value: String) {
        settings.changeDevCoedit(value)
    }
}

/**
 * Function object for the email field: each edit goes straight to settings.changeDevCoeditEmail.
 */
class CoeditSettingsChangeDevCoeditEmail(
    private val settings: AppSettings,
) : (String) -> Unit {
    override fun invoke(value: String) {
        settings.changeDevCoeditEmail(value)
    }
}
