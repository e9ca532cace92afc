package com.bradania.latex.core

/**
 * Maps a [CompileResult] / a thrown compile error to a user-facing message using
 * the active UI language ([Texts]); takes the translation set as a value.
 */
object CompileMessages {

    /** Compile outcome (SUCCESS/PARTIAL/FAILURE/TIMEOUT). */
    fun describe(r: CompileResult, t: Texts): String {
        // Formatted with the UI language's locale, so 2340 ms reads "2.3", or "2,3" where the
        // locale uses a decimal comma.
        val secs = String.format(t.locale, "%.1f", r.runMs / 1000.0)
        // No else branch, so a new status fails to compile until it gets a message.
        return when (r.status) {
            CompileResult.Status.SUCCESS -> t.compiledIn(secs)
            CompileResult.Status.PARTIAL -> t.partial(r.nErrors)
            CompileResult.Status.FAILURE -> t.failure
            CompileResult.Status.TIMEOUT -> {
                // A null limit falls back to the generic time-limit wording.
                val limit = r.limitS?.let { t.seconds(it) } ?: t.timeLimit
                // "pro" picks the free wording and "plus" the pro wording; null or any other code
                // gets the generic text.
                when (r.upgrade) {
                    "pro" -> t.timeoutFree(limit)
                    "plus" -> t.timeoutPro(limit)
                    else -> t.timeoutOther(limit)
                }
            }
        }
    }

    /** A thrown compile error → (message, upgrade code — "pro"/"plus" — when refusal carries one). */
    fun describe(e: Throwable, t: Texts): Pair<String, String?> = when (e) {
        is CompileClientError.Refused -> when (e.code) {
            "busy" -> t.busy(e.retryAfter ?: 10) to null
            "server_full" -> t.serverFull to null
            "daily_limit" -> t.dailyLimit to e.upgrade
            "project_limit" -> t.projectLimit to e.upgrade
            else -> t.couldNotCompile(e.code + (if (e.detail.isNotEmpty()) ": " + e.detail else "")) to null
        }
        is CompileClientError.NoServerReachable -> t.noServer to null
        is CompileClientError.InvalidResponse -> t.invalidResponse to null
        // Not signed in, or no compile token could be obtained.
        is SignInRequired -> t.signInToCompile to null
        is BradaniaTokenService.TokenError.Refused ->
            (if (e.status == 401 && e.code == "session_invalid") t.signedOutNotice else t.noPass(e.message ?: "")) to null
        is BradaniaTokenService.TokenError -> t.noPass(e.message ?: "") to null
        // Project snapshot over the size cap.
        is ProjectSnapshot.TooLarge -> t.tooLarge to null
        else -> t.couldNotCompile(e.message ?: (e::class.simpleName ?: "?")) to null
    }
}
