package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Checkout
import com.bradania.latex.core.CheckoutProduct
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.FamilyAnswer
import com.bradania.latex.core.FamilyProofs
import com.bradania.latex.core.IssuedCode
import com.bradania.latex.core.Plan
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.SessionStore
import com.bradania.latex.core.SignInRequired

/**
 * The accounting core — entitlement state, session and every backend call.
 * Holds no Context and no Android types; everything that touches a
 * signed-in session lives here.
 */
class AccountModel(
    private val api: BradaniaApi,
    private val store: SessionStore,
    /** Called whenever the effective [plan] changes. */
    private val onPlanChanged: () -> Unit,
) {
    /**
     * Restored from the store at construction; entitlement stays null until a refresh or claim
     * arrives.
     */
    var session: BradaniaSession? by mutableStateOf(store.load())
        private set

    var entitlement: Entitlement? by mutableStateOf(null)
        private set

    /**
     * Set when the server — on some later call — reports this install's
     * session as ended. The shell shows a notice once, not silently.
     */
    var signedOutByServer: Boolean by mutableStateOf(false)
        private set

    /** Notified of every entitlement that arrives, and of null on sign-out. */
    var onEntitlement: (Entitlement?) -> Unit = {}

    /** Effective plan: what the shell must gate purchases on. */
    val plan: Plan get() = entitlement?.plan() ?: Plan.FREE

    val proOwned: Boolean get() = entitlement?.pro?.owned == true

    suspend fun requestCode(email: String, locale: String) =
        api.requestCode(email.trim(), locale)

    suspend fun signIn(email: String, code: String) {
        val fresh = api.signIn(email.trim(), code.trim())
        // Persist before publishing, so a restart after this point reloads the new session.
        store.save(fresh)
        session = fresh
        // Clear the previous account's entitlement; plan reads FREE until refresh() lands, hence
        // the unconditional notice.
        entitlement = null
        signedOutByServer = false
        onPlanChanged()
        // Best-effort first entitlement — a failure here is not a
        // signed-in failure.
        runCatching { refresh() }
    }

    /** Best-effort: the local session is dropped whatever the server says. */
    suspend fun signOut() {
        // Capture the session before forget() clears it; the local drop happens first, so a
        // failing server call cannot leave this install signed in.
        val current = session ?: return
        forget()
        runCatching { api.signOut(current) }
    }

    /** The local session is only dropped once the backend has accepted the deletion. */
    suspend fun deleteAccount() {
        val current = session ?: return
        // If the backend rejects or fails, this throws before forget(), so the session and
        // entitlement stay intact.
        api.deleteAccount(current)
        forget()
    }

    suspend fun refresh(): Entitlement {
        val result = authed { api.entitlement(it) }
        take(result)
        return result
    }

    /** "Start my free Pro". */
    suspend fun startTrial(platform: String): Entitlement {
        val result = authed { api.claimTrial(it, platform) }
        take(result)
        return result
    }

    /**
     * A Play claim — hands a purchase token to the backend for verification.
     */
    suspend fun claimPlay(
        kind: String,
        productId: String,
        purchaseToken: String,
        proofs: FamilyProofs = FamilyProofs.NONE,
    ): Entitlement {
        val result = authed { api.claimPlay(it, kind, productId, purchaseToken, proofs) }
        take(result)
        return result
    }

    /** Requests a web checkout for the given product. */
    suspend fun checkout(product: CheckoutProduct): Checkout =
        authed { api.checkout(it, product) }

    /** Device leg of the Family resolution. */
    suspend fun familyCheck(proofs: FamilyProofs): FamilyAnswer =
        authed { api.familyCheck(it, proofs) }

    /** Mints the return code. */
    suspend fun familyCode(): IssuedCode = authed { api.familyCode(it) }

    /** Requests a web checkout for the upgrade path. */
    suspend fun upgradeCheckout(proofs: FamilyProofs): Checkout =
        authed { api.upgradeCheckout(it, proofs) }

    /** A Google-sourced subscription is managed in the Play subscriptions
     * screen — never the web app. */
    suspend fun manageUrl(): String {
        // With no entitlement loaded yet, this falls to the server call, which throws
        // SignInRequired without a session.
        return if (entitlement?.plus?.source == "google") {
            "https://play.google.com/store/account/subscriptions?sku=com.bradania.latex.plus&package=com.bradania.latex"
        } else authed { api.manage(it) }
    }

    /**
     * A session-kind 401 means this install is now signed out for certain.
     * Ends the local session and records it for one notice.
     */
    fun sessionEnded() {
        // Already signed out: no second forget() and no notice.
        if (session == null) return
        forget()
        signedOutByServer = true
    }

    /** Dismissed/acknowledged — the notice is shown once, not forever. */
    fun dismissSignedOutNotice() {
        signedOutByServer = false
    }

    private fun take(result: Entitlement) {
        // Capture the plan before assigning, so onPlanChanged fires only on a real change, while
        // onEntitlement hears every result.
        val before = plan
        entitlement = result
        if (plan != before) onPlanChanged()
        onEntitlement(result)
    }

    private suspend fun <T> authed(call: suspend (BradaniaSession) -> T): T {
        // With no session, the API is never called.
        val current = session ?: throw SignInRequired()
        return try {
            call(current)
        } catch (error: BradaniaApiError) {
            // Only the session captured above ending is terminal — a newer
            // session must not be dropped by a stale 401.
            if (error.sessionEnded && session == current) sessionEnded()
            throw error
        }
    }

    /**
     * Clears persisted and in-memory state together; listeners always hear of the drop, even when
     * the plan was already FREE.
     */
    private fun forget() {
        store.save(null)
        session = null
        entitlement = null
        onPlanChanged()
        onEntitlement(null)
    }
}
