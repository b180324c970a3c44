/*
 * Exposes the billing repository's message flow as LiveData and passes its lifecycle observer
 * through, so an activity can show messages and register the observer; the factory injects the
 * repository.
 */
package com.brarenor.football

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData

class MainViewModel(repository: BillingRepository) : ViewModel() {
    /**
     * Ids of the string resources of the billing messages that the activity shows
     */
    val messages: LiveData<Int> = repository.messageFlow.asLiveData()

    /**
     * The billing data source, which follows the activity's lifecycle
     */
    val billingLifecycleObserver: LifecycleObserver = repository.billingLifecycleObserver

    class Factory(private val repository: BillingRepository) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: any requested class gets a MainViewModel, so this factory must
         * only be asked for this type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
    }
}
