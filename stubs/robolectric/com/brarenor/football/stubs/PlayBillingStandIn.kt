/*
 * Stand-in for Google Play's billing service, which is not on this machine: the BillingClient that
 * BillingClient.Builder.build() returns under Robolectric (see ShadowBillingClientBuilder). It knows
 * only the products that addProduct gives it, holds no purchase, and answers a purchase flow with
 * USER_CANCELED, unless a test's own call to payNextPurchase says that the next purchase is paid.
 * Every answer comes at once, on the calling thread.
 */
package com.brarenor.football.stubs

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class PlayBillingStandIn(private val purchasesListener: PurchasesUpdatedListener) : BillingClient() {
    private val products = ConcurrentHashMap<String, SkuDetails>()
    /** Owned purchases by token, with their product type. */
    private val purchases = ConcurrentHashMap<String, Pair<String, Purchase>>()
    @Volatile private var connected = false
    @Volatile private var nextPurchasePaid = false

    /** Puts a product (type BillingClient.SkuType.INAPP or SUBS) into the catalogue. */
    fun addProduct(sku: String, type: String, title: String, price: String) {
        products[sku] = SkuDetails(
            JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("price", price).toString()
        )
    }

    /** For a test only: the next purchase flow ends paid. */
    fun payNextPurchase() {
        nextPurchasePaid = true
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * No method below checks connected, so queries and purchase flows answer even before
     * startConnection or after endConnection, where the real client answers SERVICE_DISCONNECTED.
     */
    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        connected = false
    }

    override fun isReady() = connected

    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    /**
     * Every feature is reported unsupported, whereas the real client answers OK for features the
     * Play Store supports.
     */
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val known = params.skusList.mapNotNull { products[it] }.filter { it.type == params.skuType }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), known)
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // zzj() is the only member of BillingFlowParams 4.0.0 that gives its SkuDetails back.
        val details = params.zzj().single()
        if (!nextPurchasePaid) {
            // The cancellation reaches the listener before this method returns, with no purchase
            // screen; the real flow shows Play's screen and reports later.
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            return result(BillingResponseCode.OK)
        }
        nextPurchasePaid = false
        val purchase = purchase(details.sku, UUID.randomUUID().toString(), System.currentTimeMillis(), false)
        purchases[purchase.purchaseToken] = details.type to purchase
        purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
        return result(BillingResponseCode.OK)
    }

    /**
     * The signature is empty, where Play signs each purchase.
     */
    private fun purchase(sku: String, token: String, time: Long, acknowledged: Boolean) = Purchase(
        JSONObject().put("productIds", JSONArray().put(sku)).put("purchaseToken", token)
            .put("purchaseTime", time).put("purchaseState", 0).put("acknowledged", acknowledged)
            .toString(), ""
    )

    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val owned = purchases.values.filter { it.first == skuType }.map { it.second }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned)
    }

    /**
     * This method and the last two throw, whereas the real client answers them.
     */
    @Deprecated("Deprecated in Java")
    override fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        throw UnsupportedOperationException("queryPurchases: use queryPurchasesAsync")

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = purchases.remove(params.purchaseToken)
        val code = if (removed == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK
        listener.onConsumeResponse(result(code), params.purchaseToken)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val (type, owned) = purchases[params.purchaseToken]
            ?: return listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED))
        purchases[owned.purchaseToken] = type to purchase(owned.skus.single(), owned.purchaseToken, owned.purchaseTime, true)
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    }

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        throw UnsupportedOperationException("queryPurchaseHistoryAsync")

    override fun launchPriceChangeConfirmationFlow(
        activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener
    ) = throw UnsupportedOperationException("launchPriceChangeConfirmationFlow")
}
