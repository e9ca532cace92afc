package com.bradania.latex.core

import kotlinx.serialization.Serializable

/** A signed-in account: the session token, the account's id and the email it signed in with. */
@Serializable
data class BradaniaSession(val token: String, val userId: String, val email: String)
