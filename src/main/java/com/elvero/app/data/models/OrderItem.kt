/*
 * Describes one product line within an order. Gson parses it from keys in either snake_case or
 * camelCase.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * The line points to its order and product by id. The product field may also carry an embedded
 * Product object.
 */
data class OrderItem(
    val id: String,
    @SerializedName(value = "order_id", alternate = ["orderId"]) val orderId: String,
    @SerializedName(value = "product_id", alternate = ["productId"]) val productId: String,
    val qty: Int,
    val price: Double,
    @SerializedName(value = "capital_price", alternate = ["capitalPrice"]) val capitalPrice: Double? = null,
    val name: String? = null,
    val product: Product? = null
)
