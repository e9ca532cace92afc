/*
 * Connects to Google Play Billing, loads the localised prices of three products into Compose
 * state, launches purchase sheets and hands completed purchases to the account backend. load fills
 * both `details` and `prices`. buy reads `details`, loading it first if it is empty, and needs a
 * live activity. Play reports purchase results through the client listener, which, like sync,
 * passes them to claim, and a mutex lets only one claim run at a time. Each entry point first
 * calls connected, so it can return or throw when no Play Store answers.
 */
package com.bradania.latex.android

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.bradania.latex.core.FamilyProofs
import com.bradania.latex.core.PlayBinding
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.ui.AccountModel
import com.bradania.latex.ui.Billing
import com.bradania.latex.ui.FamilyModel
import com.bradania.latex.ui.Offer
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Google Play [Billing] implementation.
 */
class PlayBilling(
    context: Context,
    private val account: AccountModel,
    private val family: FamilyModel,
) : Billing {

    override val trialPlatform = "google"
    override val isPlay = true

    /**
     * Formatted prices keyed by offer, replaced as a whole by each load; an offer with no entry
     * had no usable product details.
     */
    override var prices by mutableStateOf<Map<Offer, String>>(emptyMap())
        private set

    /**
     * Stays null until load finds a yearly base plan, and also when its currency code cannot be
     * formatted.
     */
    override var yearlyPerMonth by mutableStateOf<String?>(null)
        private set

    /**
     * True when Play could not be reached or no price at all came back; a partial catalogue still
     * counts as loaded.
     */
    override var loadFailed by mutableStateOf(false)
        private set

    /**
     * Set by any claim run that meets a pending purchase, and cleared only by a run whose list has
     * none pending.
     */
    override var waiting by mutableStateOf(false)
        private set

    /** Set by the activity as it comes and goes; a flow can only start from one. */
    @Volatile
    var activity: WeakReference<Activity>? = null

    /**
     * The SupervisorJob keeps one failing claim, launched from the listener, from cancelling the
     * scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val claims = Mutex()
    /**
     * Product details keyed by product id; buy builds its flow parameters from these.
     */
    private var details: Map<String, ProductDetails> = emptyMap()

    /**
     * Uses the application context so the client does not keep an activity alive; every purchase
     * update goes to onPurchases.
     */
    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases -> onPurchases(result, purchases) }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Connect once, then let autoreconnect manage the rest. A setup that no Play Store answers
     * counts as not connected after [SETUP_TIMEOUT_MS].
     */
    private suspend fun connected(): Boolean {
        // A ready client needs no new setup, because auto reconnection keeps it connected after
        // the first success.
        if (client.isReady) return true
        // A timeout cancels the wait and yields null, which the elvis operator turns into false.
        return withTimeoutOrNull(SETUP_TIMEOUT_MS) { suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check ignores callbacks that arrive after a timeout or after
                    // the first answer, since a second resume would throw.
                    if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                }
                override fun onBillingServiceDisconnected() {
                    // A disconnect before setup finishes counts as not connected.
                    if (cont.isActive) cont.resume(false)
                }
            })
        } } ?: false
    }

    /** Query the catalogue from Play and keep its localised prices. */
    override suspend fun load() {
        // On failure the previous prices and details are kept; only the flag changes.
        if (!connected()) { loadFailed = true; return }

        val found = mutableMapOf<String, ProductDetails>()

        // Queries one product per request; a response other than OK leaves that product out
        // without an error.
        suspend fun query(product: String, type: String) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product)
                        .setProductType(type)
                        .build()
                ))
                .build()
            val r = client.queryProductDetails(params)
            if (r.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                r.productDetailsList.orEmpty().forEach { found[it.productId] = it }
            }
        }

        query("com.bradania.latex.pro", BillingClient.ProductType.INAPP)
        query("com.bradania.latex.upgrade", BillingClient.ProductType.INAPP)
        query("com.bradania.latex.plus", BillingClient.ProductType.SUBS)
        // Replaced even when some products were not found, so buy later fails with "product not
        // loaded" for those.
        details = found

        val map = mutableMapOf<Offer, String>()
        found["com.bradania.latex.pro"]?.oneTimePurchaseOfferDetails
            ?.formattedPrice?.let { map[Offer.PRO] = it }
        found["com.bradania.latex.upgrade"]?.oneTimePurchaseOfferDetails
            ?.formattedPrice?.let { map[Offer.PRO_FAMILY] = it }

        val plus = found["com.bradania.latex.plus"]

        // The monthly equivalent of the yearly price, formatted in its currency.
        basePlan(plus, "yearly")?.let { phase ->
            map[Offer.PLUS_YEARLY] = phase.formattedPrice
            // For a yearly price of 47_990_000 micros, 47.99 / 12 gives about 3.9992, which a
            // US-locale formatter in USD shows as $4.00. An unknown currency code throws, and
            // runCatching turns that into null.
            yearlyPerMonth = runCatching {
                val formatter = java.text.NumberFormat.getCurrencyInstance().apply {
                    currency = java.util.Currency.getInstance(phase.priceCurrencyCode)
                }
                formatter.format(phase.priceAmountMicros / 12.0 / 1_000_000.0)
            }.getOrNull()
        }
        basePlan(plus, "monthly")?.let { map[Offer.PLUS_MONTHLY] = it.formattedPrice }

        prices = map
        loadFailed = map.isEmpty()
    }

    /**
     * Takes the last pricing phase of the base plan, which is the recurring price; null when the
     * plan or its phases are missing.
     */
    private fun basePlan(product: ProductDetails?, planId: String): ProductDetails.PricingPhase? =
        offer(product, planId)?.pricingPhases?.pricingPhaseList?.lastOrNull()

    /**
     * Requiring a null offerId selects the base plan itself rather than any promotional offer
     * attached to it.
     */
    private fun offer(product: ProductDetails?, planId: String): ProductDetails.SubscriptionOfferDetails? =
        product?.subscriptionOfferDetails
            ?.firstOrNull { it.basePlanId == planId && it.offerId == null }

    /**
     * Checks run in order: sign-in, then a live activity, then the Play connection; the first to
     * fail throws.
     */
    override suspend fun buy(offer: Offer) {
        val session = account.session ?: throw SignInRequired()
        val activity = this.activity?.get() ?: error("no activity")
        if (!connected()) throw java.io.IOException("Google Play is not available")
        if (details.isEmpty()) load()

        val params = when (offer) {
            Offer.PRO, Offer.PRO_FAMILY -> {
                val product = when (offer) {
                    Offer.PRO -> "com.bradania.latex.pro"
                    else -> "com.bradania.latex.upgrade"
                }
                // Missing details throw IllegalStateException even after the lazy load above.
                val detail = details[product] ?: error("product not loaded")
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(detail)
                    .build()
            }
            Offer.PLUS_YEARLY, Offer.PLUS_MONTHLY -> {
                val detail = details["com.bradania.latex.plus"] ?: error("product not loaded")
                val planId = when (offer) {
                    Offer.PLUS_YEARLY -> "yearly"
                    else -> "monthly"
                }
                // Subscriptions need the offer token of the chosen base plan; one-time products do
                // not.
                val o = offer(detail, planId) ?: error("base plan not loaded")
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(detail)
                    .setOfferToken(o.offerToken)
                    .build()
            }
        }

        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params))
            // Binds the purchase to the signed-in account.
            .setObfuscatedAccountId(PlayBinding.accountId(session.userId))
            .build()

        // Play shows its own purchase sheet, launched from the main thread.
        val result = withContext(Dispatchers.Main) { client.launchBillingFlow(activity, flow) }
        // A user cancel returns normally. Any other code other than OK throws with code 0 and a
        // reason built from the response code, so a code of 3 gives "play_3".
        if (result.responseCode != BillingClient.BillingResponseCode.OK &&
            result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED
        ) {
            throw BradaniaApiError(0, "play_${result.responseCode}")
        }
        // Everything after success arrives in `onPurchases`.
    }

    private fun onPurchases(result: BillingResult, purchases: List<Purchase>?) {
        // Failed or cancelled flows are dropped here. Successful ones are claimed with all set to
        // true, so even acknowledged purchases are sent again. The failure returned by claim is
        // discarded.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        // The user finished a flow; claim what it delivered.
        scope.launch { claim(purchases, all = true) }
    }

    /**
     * Reads purchases already owned on this device and claims them; all decides whether
     * acknowledged ones are included and whether a failure is thrown.
     */
    override suspend fun sync(all: Boolean) {
        // Nothing can be claimed without a signed-in account.
        if (account.session == null) return
        if (!connected()) return

        val mine = mutableListOf<Purchase>()
        // Queries one-time products and subscriptions separately; a type whose query fails adds
        // nothing.
        for (type in listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) {
            val r = client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(type).build()
            )
            if (r.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                mine += r.purchasesList
            }
        }

        // Only a full sync reports a failure to the caller.
        val failure = claim(mine, all)
        // A partial sync swallows claim failures.
        if (all && failure != null) throw failure
    }

    override suspend fun check() {
        // Refresh the entitlement; a failed read is ignored.
        runCatching { account.refresh() }
    }

    /**
     * Claim each purchased product with the backend, one run at a time.
     * Returns the last failure, if any.
     */
    private suspend fun claim(purchases: List<Purchase>, all: Boolean): Exception? {
        // The mutex keeps a listener-launched claim and a sync from claiming at the same time.
        claims.withLock {
            var failure: Exception? = null
            for (purchase in purchases) {
                // Pending purchases are not claimed yet, but they raise the waiting flag.
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) { waiting = true; continue }
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue

                for (product in purchase.products) {
                    // The continue in the else branch skips products this app does not sell and
                    // moves on to the next product of the same purchase.
                    val onPro = when (product) {
                        "com.bradania.latex.pro", "com.bradania.latex.upgrade" -> "pro"
                        "com.bradania.latex.plus" -> "plus"
                        else -> continue
                    }
                    // Unless all purchases are wanted, any purchase that is already acknowledged
                    // is skipped.
                    val upgrade = product == "com.bradania.latex.upgrade"
                    // Unless every purchase is wanted, skip the ones already acknowledged.
                    if (!all && purchase.isAcknowledged) continue

                    // Only the family upgrade gathers proofs from the family model; the other
                    // products send FamilyProofs.NONE.
                    try {
                        // Only the family upgrade carries proofs.
                        val proofs = if (upgrade) family.proofs() else FamilyProofs.NONE
                        account.claimPlay(onPro, product, purchase.purchaseToken, proofs)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // An ineligible upgrade goes to the family model instead of
                        // being reported as a failure.
                        if (upgrade &&
                            e is BradaniaApiError && e.code == "upgrade_not_eligible"
                        ) {
                            // The refusal goes to the family model together with the purchase
                            // token and the reason, and nothing is recorded as a failure.
                            family.playClaimRefused(purchase.purchaseToken, e.reason)
                        } else {
                            // Each new failure overwrites the previous one, so only the last is
                            // returned.
                            failure = e
                        }
                    }
                }
            }

            // Checks the whole batch, so a batch with any pending purchase leaves waiting set.
            if (purchases.none { it.purchaseState == Purchase.PurchaseState.PENDING }) waiting = false
            return failure
        }
    }

    private companion object {
        /**
         * Ten seconds for the first billing setup before Play counts as unavailable.
         */
        const val SETUP_TIMEOUT_MS = 10_000L
    }
}
