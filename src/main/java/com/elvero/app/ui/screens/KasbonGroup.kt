/*
 * Bundles a customer name, a total amount and a list of orders.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.Order

data class KasbonGroup(
    val customerName: String,
    val total: Double,
    val orders: List<Order>
)
