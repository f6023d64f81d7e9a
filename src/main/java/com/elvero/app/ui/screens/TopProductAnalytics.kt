/*
 * Holds one product's id, name, optional image URL, price and sales count.
 */
package com.elvero.app.ui.screens

data class TopProductAnalytics(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val price: Double,
    val sales: Int
)
