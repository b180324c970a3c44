package com.brarenor.football

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.brarenor.football.billing.BillingDataSource
import com.brarenor.football.db.AugmentedSkuDetails
import com.brarenor.football.db.GameStateModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect

class BillingRepository(
    val billingDataSource: BillingDataSource,
    gameStateModel: GameStateModel,
    private val defaultScope: CoroutineScope
) {

    private val mutableMessageFlow: MutableSharedFlow<Int> = MutableSharedFlow()
    val messageFlow: SharedFlow<Int> get() = mutableMessageFlow

    val billingLifecycleObserver: LifecycleObserver get() = billingDataSource

    init {
        // Collection starts as soon as the repository exists and runs on defaultScope until that
        // scope ends or the flow throws.
        postMessagesFromBillingFlow()
    }

    // Public billing functions

    /**
     * Adds product ID to purchase catalogue.
     * @param product_id - product ID
     * @param isSubscription - whether the product is a subscription or not
     */
    fun addProductId(product_id: String, isSubscription: Boolean = false): Unit{
        Log.i(TAG, "addProductId called")
        Log.i(TAG, "product_id: ${product_id}")
        Log.i(TAG, "isSubscription: ${isSubscription}")
        val what = StringBuilder()
        // An id with the "sub_" prefix is filed as a subscription even when isSubscription is
        // false.
        if(isSubscription || product_id.startsWith("sub_")) {
            if (product_id in subscriptionIds) {
                what.append("Subscription ${product_id} already present")
            } else {
                subscriptionIds.add(product_id)
                // The data source lists may be null. In that case only the companion list records
                // the id.
                if (billingDataSource.subsSkus != null) billingDataSource.subsSkus!!.add(product_id)
                what.append("Added subscription ${product_id}")
            }
        } else {
            if (product_id in inAppProductIds) {
                what.append("Product ${product_id} already present")
            } else {
                inAppProductIds.add(product_id)
                if (billingDataSource.inAppSkus != null) billingDataSource.inAppSkus!!.add(product_id)
                what.append("Added product ${product_id}")
            }
        }
        Log.i(TAG, what.toString())
        // This runs even for a duplicate id, so n single additions cause n clear-and-refetch
        // cycles.
        updateProductInfo()
    }

    /**
     * Consumes the product on google play billing.
     * @param product_id - product id
     */
    fun consumeProduct(product_id: String) : Job {
        Log.i(TAG, "consumeProduct called")

        // Each call gets its own scope, so cancelling defaultScope does not cancel a consume.
        // Callers can wait on the returned Job.
        val externalScope = CoroutineScope(Job() + Dispatchers.Default)
        return externalScope.launch {
            billingDataSource.consume(product_id)
        }
    }

    /**
     * Returns list of all added product IDs
     */
    fun getProductIds() : Array<String>{
        Log.i(TAG, "getProductIds called")
        // Only in-app ids are returned. Subscription ids are left out.
        return inAppProductIds.toTypedArray()
    }

    /**
     * Returns AugmentedSkuDetails of specific product.
     * @param product_id product ID to be escalated
     * @param isSubscription whether the product is a subscription or not
     */
    fun getProductInfo(product_id: String, isSubscription: Boolean = false) : AugmentedSkuDetails?{
        Log.i(TAG, "getProductInfo called")

        if(isSubscription||product_id.startsWith("sub_")){
            if(!(product_id in subscriptionIds)){
                Log.i(TAG, "Product ID ${product_id} is not in the table. Fetching info from Google Play...")
                // This registers the id and refetches details before the lookup below, blocking
                // the calling thread until the refetch returns.
                runBlocking { addProductId(product_id, true) }
                Log.i(TAG, "Information fetched.")
            }
            return billingDataSource.getSkuDetails(product_id, true)
        } else{
            if(!(product_id in inAppProductIds)){
                Log.i(TAG, "Product ID ${product_id} is not in the table. Fetching info from Google Play...")
                runBlocking { addProductId(product_id) }
                Log.i(TAG, "Information fetched.")
            }
            return billingDataSource.getSkuDetails(product_id)
        }
    }

    /**
     * Returns AugmentedSkuDetails of specific products.
     * @param products_id_list product IDs to be escalated
     * @param isSubscription defines are all products subscriptions or not
     */
    fun getProductInfo(products_id_list: Array<String>, isSubscription: Boolean = false) : Array<AugmentedSkuDetails>{
        Log.i(TAG, "getProductInfo (array) called")

        // With isSubscription true, every id is filed as a subscription whatever its prefix.
        if(isSubscription){
            products_id_list.forEach {
                addProductId(it, true)
            }
        } else{
            products_id_list.forEach {
                if(it.startsWith("sub_")) addProductId(it, true)
                else addProductId(it)
            }
        }
        // Each addProductId call has already refreshed once, and this adds one more refresh.
        updateProductInfo()

        // Ids with no details are dropped, so the result can be shorter than the input.
        return products_id_list.mapNotNull {
            runBlocking { getProductInfo(it, isSubscription) }
        }.toTypedArray()
    }

    /**
     * Returns purchased usual-products and subscriptions details.
     * @param isSubscription whether to return subscriptions or usual-products purchases
     */
    fun getPurchasesInfo(isSubscription: Boolean = false) : Map<String, Purchase>{
        Log.i(TAG, "getPurchasesInfo called")

        // This blocks the calling thread until the query returns.
        return runBlocking {
            if(isSubscription) billingDataSource.queryPurchases(BillingClient.SkuType.SUBS)
            else billingDataSource.queryPurchases(BillingClient.SkuType.INAPP)
        }
    }

    // Purchasing product
    /**
     * Purchases [augmentedSkuDetails].
     * @param activity Activity on which will configurate purchase's launching.
     * @param augmentedSkuDetails Product that is going to be purchased.
     * @param oldPurchaseToken Must be specified only in case of replacing subscription.
     * Default - null.
     */
    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails, oldPurchaseToken: String?= null){
        Log.i(TAG, "makePurchase called")

        // Any id not registered as a subscription is consumed before launch, and the launch waits
        // for it, so an owned in-app item can be bought again.
        if(!(augmentedSkuDetails.sku in subscriptionIds))
            runBlocking { consumeProduct(augmentedSkuDetails.sku).join() }
        if(oldPurchaseToken == null) billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.sku)
        else billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.sku, oldPurchaseToken)
    }

    /**
     * Updates information about products.
     */
    fun updateProductInfo(){
        Log.i(TAG, "updateProductInfo called")

        // Cached details are cleared first and then refetched, and the call blocks until the
        // refetch completes.
        billingDataSource.clearProductDetails()
        runBlocking {
            billingDataSource.refreshProductDetails()
        }
    }

    // Acknowledges purchases each time the purchase flow emits a new list
    private fun postMessagesFromBillingFlow() {
        defaultScope.launch {
            try {
                billingDataSource.getPurchaseFlow().collect { purchases ->
                    purchases.forEach { purchase -> billingDataSource.acknowledgePurchases() }
                }

            } catch (t: Throwable) {
                Log.i(TAG, "Collection complete")
            }
            Log.i(TAG, "Collection Coroutine Scope Exited")
        }
    }

    companion object {
        // Public lists
        val TAG = BillingRepository::class.simpleName
        /**
         * These lists are shared by every instance. AppContainer reads them once at startup, so
         * only entries present then enter the initial catalogue.
         */
        val inAppProductIds = mutableListOf<String>()
        val subscriptionIds = mutableListOf<String>()
        /**
         * These ids are handed to the data source as auto-consume SKUs.
         */
        val fixedProductIds = mutableListOf<String>()
    }
}
