/*
 * ViewModel that takes the billing repository without keeping it, plus a factory that builds it
 * for whatever class is asked.
 */
package com.brarenor.football

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class GameViewModel(repository: BillingRepository) : ViewModel() {

    class Factory(private val repository: BillingRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = GameViewModel(repository) as T
    }
}
