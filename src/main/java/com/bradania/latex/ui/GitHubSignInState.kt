package com.bradania.latex.ui

import com.bradania.latex.core.GitHubDeviceFlow

/** Where a GitHub sign-in is. */
sealed interface GitHubSignInState {
    /** Nothing in flight. */
    object Idle : GitHubSignInState

    /** Asking GitHub for a code to hand the user. */
    object Starting : GitHubSignInState

    /** Code in hand: waiting for the user to enter it. */
    class Waiting(val code: GitHubDeviceFlow.Code) : GitHubSignInState

    /** The sign-in ended with [problem]. */
    class Failed(val problem: String) : GitHubSignInState
}
