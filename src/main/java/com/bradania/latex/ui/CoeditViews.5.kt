package com.bradania.latex.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta
import com.bradania.latex.core.coedit.RelayState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private typealias MemberSelect = (Pair<String, String>) -> Unit

private fun memberRowSelect(select: MemberSelect, member: RelayState.Member, name: String) {
    select(member.account to name)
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
    // Seeded from `link` once; a later `link` argument does not reset the text, and each edit
    // clears the verified invite.
    var linkText by remember { mutableStateOf(link) }
    var invite by remember { mutableStateOf<Pair<CoeditInvite, CoeditInviteMeta>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var signInShown by remember { mutableStateOf(false) }

    val verify = remember(texts, scope, coediting) {
        {
            // The parse only screens the text; `checkJoinInvite` is given the raw `linkText`.
            val parsed = CoeditInvite.parse(linkText)
            if (parsed == null) errorText = texts.coeditNotInvite
            else actJoin(scope, busy, { busy = it }, { errorText = it }, texts) {
                checkJoinInvite(coediting, linkText, { invite = it })
            }
        }
    }
    // Runs once on first composition, so the automatic check happens only when the dialog opens
    // with a non-empty link and an existing identity.
    LaunchedEffect(Unit) { if (link.isNotEmpty() && coediting.identity != null) verify() }

    // The dialog cannot be dismissed while busy.
    val requestDismiss = { if (!busy) onDismiss() }
    AlertDialog(
        onDismissRequest = requestDismiss,
        title = { Text(texts.coeditJoin) },
        text = {
            coeditJoinBody(
                texts, coediting, linkText, busy, invite,
                { linkText = it; invite = null }, errorText, signInShown,
                {
                    scope.launch {
                        busy = true
                        errorText = null
                        try {
                            // `onJoined` is called only when the join succeeds; any exception
                            // becomes the error text and `busy` is always cleared.
                            onJoined(joinAndFreeze(model.projects, coediting, texts, linkText))
                        } catch (e: Exception) {
                            errorText = describeCoedit(texts, e)
                        } finally {
                            busy = false
                        }
                    }
                },
                onDismiss, { signInShown = true },
            )
        },
        confirmButton = { confirmButtonContent(verify, invite, busy, linkText, texts) },
        dismissButton = { dismissButtonContent(onDismiss, busy, texts) },
    )
    // The sign-in dialog appears over the join dialog, and closing it returns to the join dialog.
    if (signInShown)
        SignInDialog(model, onDismiss = { signInShown = false })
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
    // A tap while an action is running is ignored, so only one check or join runs at a time.
    if (busy) return
    setBusy(true)
    setError(null)
    launchAction(scope, { setError(describeCoedit(texts, it)) }, { setBusy(false) }, action)
}
