/*
 * Packages the sign-in arguments as a no-argument function object, so the dialog can pass it
 * wherever a plain callback is expected and have it call startSignIn later.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Starts the GitHub device-flow sign-in with the dialog's captured state.
class GitAccountStartSignIn(
    private val scope: CoroutineScope,
    private val signing: MutableState<Job?>,
    private val signInState: MutableState<GitHubSignInState>,
    private val gitHub: GitHubDeviceFlow,
    private val model: AppModel,
    private val onSaved: (GitAccount) -> Unit,
    private val onDismiss: () -> Unit,
    private val t: Texts,
) : () -> Unit {
    /**
     * Each call passes the same MutableState holders, so a later start sees the job and sign-in
     * state left by an earlier one.
     */
    override fun invoke() {
        startSignIn(
            scope = scope,
            signing = signing,
            signInState = signInState,
            gitHub = gitHub,
            model = model,
            onSaved = onSaved,
            onDismiss = onDismiss,
            t = t,
        )
    }
}
