/*
 * Builds the app's billing objects once at startup and exposes them through appContainer;
 * AppContainer creates the database, the BillingDataSource instance and the BillingRepository in
 * that order, all sharing GlobalScope.
 */
package com.brarenor.football

import android.app.Application
import com.brarenor.football.billing.BillingDataSource
import com.brarenor.football.db.GameStateModel
import kotlinx.coroutines.GlobalScope

class MainApplication: Application() {
    lateinit var appContainer: AppContainer

    override fun onCreate() {
        super.onCreate()
        // Reading appContainer before this assignment throws, since it is lateinit.
        appContainer = AppContainer()
    }


    inner class AppContainer {
        private val applicationScope = GlobalScope
        private val database = GameStateModel(this@MainApplication)
        /**
         * The SKU arrays copy the companion lists as they are now, so IDs added later reach the
         * data source only through addProductId.
         */
        private val billingDataSource = BillingDataSource.getInstance(
            application = this@MainApplication,
            defaultScope = applicationScope,
            knownInAppSKUs = BillingRepository.inAppProductIds.toTypedArray(),
            knownSubscriptionSKUs = BillingRepository.subscriptionIds.toTypedArray(),
            autoConsumeSKUs = BillingRepository.fixedProductIds.toTypedArray()
        )
        val billingRepository = BillingRepository(billingDataSource, database, applicationScope)
    }
}
