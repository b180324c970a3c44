/*
 * Billing tests against the fake store of ShadowBillingClientBuilder: they add products, let
 * purchases be paid or cancelled, and check what the bridge and repository then report. Billing
 * work finishes asynchronously, so waitFor polls a condition for up to five seconds. Further tests
 * cover snackbar messages from the repository's message flow and the timed return to full screen.
 */
package com.brarenor.football

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.brarenor.football.stubs.ShadowBillingClientBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class BillingTest : AppTest() {
    /**
     * Getters, so the current store and repository are read at each use.
     */
    private val store get() = ShadowBillingClientBuilder.current
    private val repository get() = (activity.application as MainApplication).appContainer.billingRepository

    private fun addProducts() {
        store.addProduct("coins", BillingClient.SkuType.INAPP, "100 Coins", "0.99")
        store.addProduct("sub_gold", BillingClient.SkuType.SUBS, "Gold", "4.99")
    }

    /**
     * getProductInfo answers with an object whose array r holds one JSON object per product with
     * details.
     */
    private fun products(vararg ids: String) =
        JSONObject(bridge.getProductInfo(arrayOf(*ids))).getJSONArray("r").let { r -> List(r.length()) { r.getJSONObject(it) } }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms; the final assert fails the test when the condition is still false
        // after five seconds.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun catalogueGivesTheKnownProductsWithTitleAndPrice() {
        addProducts()
        bridge.addProductId(arrayOf("coins", "sub_gold"))
        // unknown has no store entry, so only two products come back, yet getProductIds still
        // lists it among the in-app ids.
        val products = products("coins", "sub_gold", "unknown")
        assertEquals(listOf("coins", "sub_gold"), products.map { it.getString("sku") })
        assertEquals("100 Coins", products[0].getString("title"))
        assertEquals("4.99", products[1].getString("price"))
        assertEquals(0L, products[0].getLong("purchaseDate"))
        // A product that was not bought is not PURCHASED and its purchaseDate is 0.
        assertFalse(products[0].getString("status") == "PURCHASED")
        assertArrayEquals(arrayOf("coins", "unknown"), repository.getProductIds())
    }

    @Test
    fun productIdsAreFiledOnceAndTheSubPrefixMakesASubscription() {
        repository.addProductId("coins")
        // The second add changes nothing; the sub_ prefix or the flag files an id as a
        // subscription, and the data source's lists follow.
        repository.addProductId("coins")
        repository.addProductId("sub_gold")
        repository.addProductId("vip", isSubscription = true)
        assertEquals(listOf("coins"), BillingRepository.inAppProductIds)
        assertEquals(listOf("sub_gold", "vip"), BillingRepository.subscriptionIds)
        assertEquals(listOf("coins"), repository.billingDataSource.inAppSkus)
        assertEquals(listOf("sub_gold", "vip"), repository.billingDataSource.subsSkus)
    }

    @Test
    fun anUnpaidPurchaseFlowEndsWithNothingOwned() {
        addProducts()
        // Without payNextPurchase the store reports USER_CANCELED, which the data source only
        // logs, so nothing is owned.
        bridge.PurchaseProduct("coins")
        assertTrue(ShadowLog.getLogsForTag("BillingDataSource").any {
            it.msg.startsWith("onPurchasesUpdated: ${BillingClient.BillingResponseCode.USER_CANCELED}")
        })
        assertTrue(repository.getPurchasesInfo().isEmpty())
    }

    @Test
    fun aPaidPurchaseIsAcknowledgedAndReportedAsPurchased() {
        addProducts()
        store.payNextPurchase()
        val before = System.currentTimeMillis()
        bridge.PurchaseProduct("coins")
        // Waits for the acknowledgement; the product then shows PURCHASED with a time taken during
        // this test, and consuming it empties the owned list.
        waitFor { repository.getPurchasesInfo()["coins"]?.isAcknowledged == true }
        val product = products("coins").single()
        assertEquals("PURCHASED", product.getString("status"))
        assertTrue(product.getLong("purchaseDate") >= before)
        bridge.consumeProduct("coins")
        waitFor { repository.getPurchasesInfo().isEmpty() }
    }

    @Test
    fun aPurchaseOfAnAutoConsumeProductIsConsumed() {
        // Resets the singletons and relaunches so that a new container builds a data source that
        // knows coins as auto-consume; the old instance would keep its first arguments.
        forgetWhatOutlivesTheApp()
        BillingRepository.fixedProductIds.add("coins")
        val app = activity.application as MainApplication
        app.appContainer = app.AppContainer()
        launch()
        addProducts()
        store.payNextPurchase()
        bridge.PurchaseProduct("coins")
        // consumePurchase logs the skus and the response code, and 0 is OK.
        waitFor { ShadowLog.getLogsForTag("BillingDataSource").any { it.msg == "consume [coins]: 0" } }
        assertTrue(repository.getPurchasesInfo().isEmpty())
    }

    @Test
    fun purchasesAreAskedForAgainWhenTheActivityResumes() {
        addProducts()
        store.payNextPurchase()
        bridge.PurchaseProduct("coins")
        waitFor { repository.getPurchasesInfo()["coins"]?.isAcknowledged == true }
        // Play reported the purchase unacknowledged; only a new query reports it acknowledged.
        controller.pause().resume()
        // first() takes the replayed last list, which the query on resume replaces with the
        // acknowledged purchase; waitFor retries until it has.
        waitFor { runBlocking { repository.billingDataSource.getPurchaseFlow().first() }.single().isAcknowledged }
    }

    @Test
    fun billingMessagesShowAsASnackbar() {
        @Suppress("UNCHECKED_CAST")
        val messages = BillingRepository::class.java.getDeclaredField("mutableMessageFlow")
            .apply { isAccessible = true }.get(repository) as MutableSharedFlow<Int>
        // Emits from a background thread; idle(100) inside waitFor lets the posted UI work run
        // until the snackbar shows the app name.
        GlobalScope.launch(Dispatchers.Default) { messages.emit(R.string.app_name) }
        waitFor {
            idle(100)
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Football"
        }
    }

    @Test
    fun theUiIsPutBackIntoFullScreenEverySecondUntilTheActivityIsDestroyed() {
        val decor = activity.window.decorView
        // After the flags are cleared one second of idling must restore them; after destroy two
        // seconds must leave them cleared, so the refresh stops with the activity.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        idle(1000)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        controller.pause().stop().destroy()
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        idle(2000)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.systemUiVisibility)
    }
}
