package com.brarenor.football.db

/**
 * What the app keeps of one product's Play details.
 */
data class AugmentedSkuDetails(val sku: String, val title: String, val price: String)
