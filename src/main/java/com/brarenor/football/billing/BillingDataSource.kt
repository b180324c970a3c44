/*
 * Wraps one BillingClient that connects at construction and reconnects on disconnect, with a
 * CompletableDeferred that suspending calls await before they talk to Play. Product details are
 * fetched per type into two maps that launchBillingFlow and getSkuDetails read, so
 * refreshProductDetails must run before a purchase can start. Purchases from onPurchasesUpdated or
 * from the query on resume go through report, which files them by token and emits them on a
 * replaying flow. acknowledgePurchases then walks the filed purchases, consuming auto-consume
 * products and acknowledging the others, and records each token that succeeded so it is not sent
 * again.
 */
package com.brarenor.football.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.brarenor.football.db.AugmentedSkuDetails
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Tests filter the captured log by this tag.
 */
private const val TAG = "BillingDataSource"

/**
 * Talks to Google Play Billing: keeps the catalogue's details, queries, buys, acknowledges and
 * consumes purchases. Play answers on its own threads, so every suspending call here waits for the
 * answer without needing the caller's looper.
 */
class BillingDataSource private constructor(
    application: Application,
    private val defaultScope: CoroutineScope,
    knownInAppSKUs: Array<String>?,
    knownSubscriptionSKUs: Array<String>?,
    autoConsumeSKUs: Array<String>?
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * The ids sent in detail queries, read at each refresh, so ids added later are queried the
     * next time; a null array gives an empty list.
     */
    var inAppSkus: MutableList<String>? = knownInAppSKUs?.toMutableList() ?: mutableListOf()
    var subsSkus: MutableList<String>? = knownSubscriptionSKUs?.toMutableList() ?: mutableListOf()
    /**
     * Purchases of these products are consumed instead of acknowledged in acknowledgePurchases.
     */
    private val autoConsumeSkus: Set<String> = autoConsumeSKUs?.toSet() ?: emptySet()

    /**
     * Latest details by sku, one map per type; a refresh overwrites the entries it gets back and
     * keeps the rest until clearProductDetails.
     */
    private val inAppDetails = ConcurrentHashMap<String, SkuDetails>()
    private val subsDetails = ConcurrentHashMap<String, SkuDetails>()

    /** The purchases that Play reported, by token, and the tokens already acknowledged or consumed. */
    private val reportedPurchases = ConcurrentHashMap<String, Purchase>()
    /**
     * Grows only after a successful acknowledge or consume, so a failed call leaves the token to
     * be tried by the next acknowledgePurchases.
     */
    private val handledTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * replay = 1 hands a new collector the last list; with DROP_OLDEST the buffer never fills, so
     * tryEmit in report always succeeds and a newer list replaces an unread one.
     */
    private val purchaseFlow = MutableSharedFlow<List<Purchase>>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Volatile because it is replaced from the disconnect callback while coroutines on other
     * threads read it; each deferred completes once, true only for an OK setup.
     */
    @Volatile
    private var connection = CompletableDeferred<Boolean>()

    /**
     * With pending purchases enabled a purchase can arrive in PENDING state; acknowledgePurchases
     * passes over it until a later report shows it PURCHASED.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        // Suspending calls made before setup finishes wait in connected() for this result.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // complete does nothing on a deferred that is already done, so only the first setup result
        // of a connection attempt counts.
        connection.complete(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
    }

    override fun onBillingServiceDisconnected() {
        Log.i(TAG, "Billing service disconnected, connecting again")
        // A fresh deferred makes later connected() calls wait for this new attempt.
        connection = CompletableDeferred()
        billingClient.startConnection(this)
    }

    /** Waits until the client is connected; false when Play refused the connection. */
    private suspend fun connected(): Boolean = connection.await()

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.i(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Only an OK result with a list is reported; USER_CANCELED and errors are only logged and
        // leave the filed purchases as they are.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            report(purchases)
        }
    }

    /**
     * Filing by token means a later report of the same token replaces the older Purchase, e.g.
     * when a query returns it acknowledged; the whole list is then emitted.
     */
    private fun report(purchases: List<Purchase>) {
        purchases.forEach { reportedPurchases[it.purchaseToken] = it }
        purchaseFlow.tryEmit(purchases)
    }

    /**
     * Each list of purchases that Play reports, as it comes.
     */
    fun getPurchaseFlow(): Flow<List<Purchase>> = purchaseFlow

    /**
     * Asks Play for the details of every product in the catalogue and keeps them.
     */
    suspend fun refreshProductDetails() {
        // When Play refused the connection nothing is queried and the kept details stay as they
        // are.
        if (!connected()) return
        querySkuDetails(BillingClient.SkuType.INAPP, inAppSkus, inAppDetails)
        querySkuDetails(BillingClient.SkuType.SUBS, subsSkus, subsDetails)
    }

    private suspend fun querySkuDetails(type: String, skus: List<String>?, into: MutableMap<String, SkuDetails>) {
        // An empty or null list skips the query, so a catalogue of in-app ids only makes no SUBS
        // call.
        if (skus.isNullOrEmpty()) return
        // toList hands Play a snapshot, so ids added to the catalogue meanwhile do not join this
        // query.
        val params = SkuDetailsParams.newBuilder().setSkusList(skus.toList()).setType(type).build()
        // Play's callback resumes the coroutine from its own thread; an error still resumes with
        // the list or an empty one, so a failed query leaves the earlier details in place.
        val details = suspendCancellableCoroutine<List<SkuDetails>> { continuation ->
            billingClient.querySkuDetailsAsync(params) { billingResult, list ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "querySkuDetailsAsync: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
                continuation.resume(list.orEmpty())
            }
        }
        // Keyed by the sku that Play returns, so an id that Play does not know gets no entry.
        details.forEach { into[it.sku] = it }
    }

    /**
     * Forgets the kept product details.
     */
    fun clearProductDetails() {
        inAppDetails.clear()
        subsDetails.clear()
    }

    /**
     * The kept details of one product, or null when Play gave none.
     */
    fun getSkuDetails(sku: String, isSubscription: Boolean = false): AugmentedSkuDetails? {
        // The flag picks the map: a subscription looked up without it gives null.
        val details = (if (isSubscription) subsDetails else inAppDetails)[sku] ?: return null
        return AugmentedSkuDetails(details.sku, details.title, details.price)
    }

    /**
     * The owned purchases of one type (BillingClient.SkuType), by product.
     */
    suspend fun queryPurchases(skuType: String): Map<String, Purchase> {
        // With no connection nothing counts as owned.
        if (!connected()) return emptyMap()
        val purchases = suspendCancellableCoroutine<List<Purchase>> { continuation ->
            billingClient.queryPurchasesAsync(skuType) { billingResult, list ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "queryPurchasesAsync: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
                continuation.resume(list)
            }
        }
        // A purchase of several skus appears under each of them, e.g. one purchase of [a, b] gives
        // {a: p, b: p}; when two purchases name one sku, toMap keeps the later one in Play's list.
        return purchases.flatMap { purchase -> purchase.skus.map { it to purchase } }.toMap()
    }

    /**
     * Without an old token this is a plain purchase, not a subscription change.
     */
    fun launchBillingFlow(activity: Activity, sku: String) = launchBillingFlow(activity, sku, null)

    /**
     * Opens Play's purchase flow for a product whose details are kept; with an old purchase token
     * the new subscription replaces the old one. The result comes to onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, sku: String, oldPurchaseToken: String?) {
        // In-app details are looked up first, so an id kept under both types opens the in-app
        // purchase.
        val details = inAppDetails[sku] ?: subsDetails[sku]
        if (details == null) {
            Log.e(TAG, "No details for $sku: call refreshProductDetails first")
            return
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(details)
        if (oldPurchaseToken != null) {
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(oldPurchaseToken).build()
            )
        }
        // The result only says whether the flow opened; the outcome of the purchase comes later
        // through onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, params.build())
        Log.i(TAG, "launchBillingFlow: ${result.responseCode} ${result.debugMessage}")
    }

    /**
     * Consumes the owned purchase of a product, so that it can be bought again.
     */
    suspend fun consume(sku: String) {
        // Asks Play for owned purchases afresh instead of using the reported ones; nothing owned
        // or no connection means nothing is consumed.
        val purchase = queryPurchases(BillingClient.SkuType.INAPP)[sku] ?: return
        consumePurchase(purchase)
    }

    private suspend fun consumePurchase(purchase: Purchase) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            billingClient.consumeAsync(params) { billingResult, _ -> continuation.resume(billingResult) }
        }
        Log.i(TAG, "consume ${purchase.skus}: ${result.responseCode}")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // Marked handled so that acknowledgePurchases leaves this token alone from now on.
            handledTokens.add(purchase.purchaseToken)
        }
    }

    /**
     * Acknowledges each reported purchase that is paid and not yet acknowledged; a purchase of an
     * auto-consume product is consumed instead.
     */
    suspend fun acknowledgePurchases() {
        // Walks every purchase ever reported, so each call retries tokens whose earlier attempt
        // failed.
        for (purchase in reportedPurchases.values) {
            // Pending purchases wait for a later report that shows them PURCHASED.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.purchaseToken in handledTokens) continue
            // One auto-consume sku is enough, and the purchase is consumed even if it is already
            // acknowledged.
            if (purchase.skus.any { it in autoConsumeSkus }) {
                consumePurchase(purchase)
            } else if (!purchase.isAcknowledged) {
                // Reached only by an unacknowledged purchase; an already acknowledged one is
                // passed over without being marked handled.
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                val result = suspendCancellableCoroutine<BillingResult> { continuation ->
                    billingClient.acknowledgePurchase(params) { continuation.resume(it) }
                }
                Log.i(TAG, "acknowledge ${purchase.skus}: ${result.responseCode}")
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    handledTokens.add(purchase.purchaseToken)
                }
            }
        }
    }

    /**
     * When the activity comes back, purchases made meanwhile (elsewhere, or pending ones that
     * completed) are asked for again and reported.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // Runs in the injected scope, so the queries outlive the lifecycle callback; INAPP is
        // asked for first, then SUBS.
        defaultScope.launch {
            val owned = queryPurchases(BillingClient.SkuType.INAPP).values + queryPurchases(BillingClient.SkuType.SUBS).values
            // distinct drops a purchase that appears twice; the list is reported even when empty,
            // as with no connection, so collectors then get an empty list.
            report(owned.distinct())
        }
    }

    companion object {
        /**
         * Volatile and the re-check inside synchronized let only one instance be built; later
         * calls get it back and ignore their arguments, so the first caller's scope and sku lists
         * stay in use.
         */
        @Volatile
        private var instance: BillingDataSource? = null

        fun getInstance(
            application: Application,
            defaultScope: CoroutineScope,
            knownInAppSKUs: Array<String>?,
            knownSubscriptionSKUs: Array<String>?,
            autoConsumeSKUs: Array<String>?
        ): BillingDataSource = instance ?: synchronized(this) {
            instance ?: BillingDataSource(
                application, defaultScope, knownInAppSKUs, knownSubscriptionSKUs, autoConsumeSKUs
            ).also { instance = it }
        }
    }
}
