/*
 * Mutable record of one product: its fields are filled after construction, and toString turns them
 * into a JSON object.
 */
package com.brarenor.football

import org.json.JSONObject

/**
 * One product as the page receives it from getProductInfo.
 */
class ProductInfo(val sku: String) {
    var title: String = ""
    var price: String = ""
    var status: String = ""
    /**
     * Stays 0 until a purchase time is set, as for a product not bought.
     */
    var purchaseDate: Long = 0

    /**
     * One JSON object of the fields, so that a list of products reads as a JSON array.
     */
    override fun toString(): String = JSONObject()
        .put("sku", sku)
        .put("title", title)
        .put("price", price)
        .put("status", status)
        .put("purchaseDate", purchaseDate)
        .toString()
}
