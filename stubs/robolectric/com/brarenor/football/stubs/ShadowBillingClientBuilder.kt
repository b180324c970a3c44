/*
 * Under Robolectric, hands out the Play billing stand-in (PlayBillingStandIn) in place of the
 * client that talks to the Play Store, which is not here. Registered in robolectric.properties.
 */
package com.brarenor.football.stubs

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var realBuilder: BillingClient.Builder
    // Not named "listener": Kotlin's setter of that name would shadow setListener below.
    private var purchasesListener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        purchasesListener = listener
        return realBuilder
    }

    /**
     * Skips the library's enablePendingPurchases check; a missing listener throws
     * NullPointerException where the library throws IllegalArgumentException.
     */
    @Implementation
    fun build(): BillingClient = PlayBillingStandIn(purchasesListener!!).also { current = it }

    companion object {
        /** The stand-in that the app's last build() made. */
        @JvmStatic
        lateinit var current: PlayBillingStandIn
    }
}
