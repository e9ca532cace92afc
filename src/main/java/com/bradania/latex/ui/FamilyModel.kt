package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.family.FamilyEdition
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.FamilyAnswer
import com.bradania.latex.core.FamilyCode
import com.bradania.latex.core.FamilyContract
import com.bradania.latex.core.FamilyFolder
import com.bradania.latex.core.FamilyProofs
import com.bradania.latex.core.IssuedCode
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Family discount state: the server's answer for the signed-in account, a typed code kept for a
 * day, and the owner licenses shared through the family folder.
 *
 * Every field that records a check result also records whose check it was, and [answer] and
 * [issued] answer for the signed-in account and no other. Otherwise a check that was still
 * running at sign-out could write, and the next account would read back, somebody else's result.
 */
class FamilyModel(
    private val account: AccountModel,
    private val prefs: Prefs,
    /** The shared folder reader, or null when the device gives this app no folder to read. */
    private val folder: FamilyFolder?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Set when checkout is unavailable; cleared again by every check. */
    private var unavailable by mutableStateOf(false)

    /** The last answer, and the account it was given to. */
    private var answered: Pair<String, FamilyAnswer>? by mutableStateOf(null)

    /** The issued code, and the account it was issued to. */
    private var issuedFor: Pair<String, IssuedCode>? by mutableStateOf(null)

    /** Whether the server just refused to claim a Play purchase; cleared by [dismissPlayRefused]. */
    var playRefused by mutableStateOf(false)
        private set

    // Null when the pair was recorded for another account or nobody is signed in.
    private fun <T> Pair<String, T>?.ofThisAccount(): T? = this?.let { (id, value) ->
        value.takeIf { id == account.session?.userId }
    }

    /** The family answer for the signed-in account. */
    val answer: FamilyAnswer? get() = answered.ofThisAccount()

    /** The server's refusal is one of the reasons that are not shown. */
    val silenced: Boolean get() = FamilyContract.SILENT_REASONS.contains(answer?.reason)

    /** The discounted price is to be shown. */
    val eligible: Boolean get() = answer?.eligible == true && !unavailable && !account.proOwned

    /** Offer entering a family code: refused, but not silently, and Pro not owned. */
    val offersCode: Boolean
        get() = answer?.let { !it.eligible && !silenced && !unavailable && !account.proOwned } ?: false

    /** Only an account that bought Pro can issue a code. */
    val canIssueCode: Boolean get() = account.entitlement?.boughtPro == true

    /** The code issued to the signed-in account, while it has not expired. */
    val issued: IssuedCode?
        get() = issuedFor.ofThisAccount()?.takeIf { it.expiresAt?.isAfter(Instant.ofEpochMilli(clock())) ?: true }

    fun storedCode(): String? {
        val code = prefs.string(KEY_CODE) ?: return null
        val until = prefs.string(KEY_CODE_UNTIL)?.toLongOrNull() ?: 0L
        // A missing or unreadable expiry counts as 0, so the code is dropped at once.
        if (clock() >= until) {
            forgetCode()
            return null
        }
        return code
    }

    /** Keeps the code for one day. */
    private fun keepCode(code: String) {
        prefs.putString(KEY_CODE, code)
        // 86,400,000 ms is 24 hours.
        prefs.putString(KEY_CODE_UNTIL, (clock() + 86_400_000L).toString())
    }

    private fun forgetCode() {
        prefs.putString(KEY_CODE, null)
        prefs.putString(KEY_CODE_UNTIL, null)
    }

    fun proofs(): FamilyProofs = FamilyProofs(storedCode(), passedProof)

    /** Bumped by every check, so that a check overtaken by a newer one drops its result. */
    @Volatile
    private var generation = 0

    /** The owner license the last check was granted on, sent along with the stored code. */
    @Volatile
    private var passedProof: String? = null

    suspend fun check() {
        val forAccount = account.session ?: return
        // Pro owners are never checked, and their last answer is left as it was.
        if (account.proOwned) return

        // Bumped before the first suspension, so any check started later, or an enterCode call,
        // makes this one drop its result.
        generation++
        val forGeneration = generation
        unavailable = false

        val code = storedCode()

        // Licenses of other owners found in the shared folder; none when it can't be read.
        val owners = folder?.let {
            // A folder that cannot be read counts as having no owners, so the check still runs
            // once without a license.
            runCatching { it.otherOwnerLicenses(FamilyEdition.LATEX.id) }.getOrNull()
        } ?: emptyList()

        // With no owner licenses, check once without one. Otherwise each license is tried in
        // turn until one is accepted or a silent refusal ends the search.
        val candidates: List<String?> = owners.ifEmpty { listOf(null) }
        var proof: String? = null
        val answer = try {
            var chosen: FamilyAnswer? = null
            for (candidate in candidates) {
                chosen = account.familyCheck(FamilyProofs(code, candidate))
                // Set before the verdict; every branch below either keeps it or clears it, so a
                // refused license is never kept.
                proof = candidate
                if (chosen.eligible) {
                    // The license is kept as the proof only when the discount was granted on it.
                    if (chosen.proof != "device") proof = null
                } else if (chosen.reason in FamilyContract.SILENT_REASONS) {
                    // A silent refusal stops the search; trying another license will not be shown
                    // to the user anyway.
                    proof = null
                } else {
                    proof = null
                    // Any other refusal moves on to the next license; if all are refused, the last
                    // refusal is the answer.
                    continue
                }
                break
            }
            chosen
        } catch (e: CancellationException) {
            // Rethrown so a cancelled check is not recorded as a failed one.
            throw e
        } catch (e: Exception) {
            // A failed check leaves no answer.
            proof = null
            null
        }

        // Drop the result if a newer check started or the account changed meanwhile.
        val current = account.session
        // Because the session is read again after the await, a check that started before sign-out
        // never writes its answer for the next account.
        if (forGeneration != generation || current?.userId != forAccount.userId) return
        // A code the server refused will not help again.
        if (code != null && answer != null && !answer.eligible && answer.reason.isAboutTheCode()) {
            forgetCode()
        }

        passedProof = proof
        answered = answer?.let { forAccount.userId to it }

        // The server says Pro is already owned: refresh the entitlement.
        if (answer?.reason == "already_owned") runCatching { account.refresh() }
    }

    /**
     * Verify a code the user typed, keep it, and say what came of it. A code that is not
     * accepted is forgotten again.
     */
    suspend fun enterCode(raw: String): CodeOutcome {
        // A code that does not normalize is rejected before any request.
        val code = FamilyCode.normalize(raw) ?: return CodeOutcome.INVALID
        val forAccount = account.session ?: throw SignInRequired()
        keepCode(code)
        // This bump makes a check() still in flight drop its older result.
        generation++
        val answer = account.familyCheck(FamilyProofs(code))
        // A sign-out during the request leaves no answer, but the outcome is still returned and
        // the code still kept or forgotten.
        if (account.session?.userId == forAccount.userId) {
            unavailable = false
            if (answer.eligible) passedProof = null
            answered = forAccount.userId to answer
        }
        val outcome = codeOutcome(answer)
        if (outcome != CodeOutcome.ACCEPTED) forgetCode()
        return outcome
    }

    /** Issue a family code, recorded against the account that asked, so that it dies with the account. */
    suspend fun issueCode(): IssuedCode {
        val forAccount = account.session ?: throw SignInRequired()
        val code = account.familyCode()
        issuedFor = forAccount.userId to code
        return code
    }

    /**
     * Turn a purchase error into words, and remember what it means for the install.
     *
     * [play] is whether the purchase went through Play; [codeSent] is whether the typed code was
     * part of the request that was refused. A used-code verdict is only put down to the code when
     * one was sent.
     */
    fun purchaseFailed(t: Texts, e: Throwable, play: Boolean, codeSent: Boolean): String {
        if (e !is BradaniaApiError) return t.describe(e)
        return when (e.code) {
            "upgrade_not_eligible" -> {
                refused(e.reason)
                // A used-code verdict is shown as such only if the code was sent; Play purchases
                // always get the Play wording.
                val outcome = codeRefusal(e.reason)
                if (play) t.familyPlayRefused
                else if (outcome != null && (outcome != CodeOutcome.USED || codeSent)) t.codeOutcome(outcome)
                else t.familyRefused
            }
            in UNAVAILABLE_CODES -> {
                unavailable = true
                t.checkoutUnavailable
            }
            else -> if (e.status == 404) {
                unavailable = true
                t.checkoutUnavailable
            } else t.describe(e)
        }
    }

    /** Record a Play purchase the server refused to claim, and show the notice once per purchase. */
    fun playClaimRefused(purchaseToken: String, reason: String?) {
        refused(reason)
        val key = ProjectSnapshot.sha256(purchaseToken.toByteArray()).take(16)
        val known = prefs.list(KEY_REFUSED)
        // A purchase already recorded shows no second notice, though refused() still ran.
        if (key in known) return
        // Only the last 20 keys are kept, so an older refused purchase could show the notice
        // again.
        prefs.putList(KEY_REFUSED, (known + key).takeLast(20))
        playRefused = true
    }

    fun dismissPlayRefused() { playRefused = false }

    /** Record a refusal as the answer for the signed-in account, so the discount is no longer shown. */
    private fun refused(reason: String?) {
        if (reason.isAboutTheCode()) forgetCode()
        passedProof = null
        // Signed out, nothing is recorded; a missing reason becomes "upgrade_not_eligible".
        account.session?.let { answered = it.userId to FamilyAnswer(false, reason = reason ?: "upgrade_not_eligible") }
    }

    /** This app was just started: proof, where there is a folder to write it to, that it got there. */
    fun launched(version: String) {
        folder?.let { runCatching { it.writeApp(FamilyEdition.LATEX.id, version) } }
    }

    /**
     * Share this install's Pro owner license through the folder, or clear it when Pro was not
     * bought, and drop the per-account state on sign-out.
     */
    fun entitlementChanged(e: Entitlement?) {
        folder?.let {
            // Folder failures are ignored; the state below is still updated.
            runCatching {
                // Bought Pro with no owner license writes nothing, leaving the folder as it was.
                if (e != null && e.boughtPro) e.ownerLicense?.let { owner -> it.syncOwner(FamilyEdition.LATEX.id, owner) }
                else it.syncOwner(FamilyEdition.LATEX.id, null)
            }
        }
        // answered is left in place; ofThisAccount already hides it from other accounts.
        if (e == null) {
            passedProof = null
            issuedFor = null
        }
        if (e?.pro?.owned == true) forgetCode()
    }

    // The used-purchase reasons do not start with "code_", so they never forget the stored code
    // here.
    private fun String?.isAboutTheCode(): Boolean = this?.startsWith("code_") == true

    /** How a code the user typed fared. */
    enum class CodeOutcome { ACCEPTED, INVALID, EXPIRED, USED, SAME_EDITION }

    companion object {
        private const val KEY_CODE = "family.code"
        private const val KEY_CODE_UNTIL = "family.codeUntil"
        private const val KEY_REFUSED = "family.refusedPurchases"

        private val USED_REASONS = setOf("family_purchase_used", "student_purchase_used")

        private val UNAVAILABLE_CODES = setOf(
            "checkout_unavailable",
            "store_unavailable",
            "invalid_request",
            "invalid_response",
        )

        /**
         * What the server's answer means for a typed code.
         *
         * An unknown refusal is [CodeOutcome.INVALID].
         */
        fun codeOutcome(a: FamilyAnswer): CodeOutcome = when {
            // Eligible means accepted, whatever the reason says.
            a.eligible -> CodeOutcome.ACCEPTED
            else -> codeRefusal(a.reason) ?: CodeOutcome.INVALID
        }

        /** The outcome a refusal reason stands for, or null when the reason is not about the code. */
        fun codeRefusal(reason: String?): CodeOutcome? = when {
            reason == "code_expired" -> CodeOutcome.EXPIRED
            reason == "code_same_edition" -> CodeOutcome.SAME_EDITION
            reason == "code_invalid" -> CodeOutcome.INVALID
            reason in USED_REASONS -> CodeOutcome.USED
            else -> null
        }
    }
}
