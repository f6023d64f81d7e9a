/*
 * The summary tab of the store dashboard. It shows today's revenue, kasbon, the unprocessed order
 * count and the product count, each taken ready-made from the loaded state, followed by a
 * best-seller list. The best sellers are worked out here from the loaded orders and products, and
 * are remembered until either list changes. OverviewFigure draws each single figure as a card.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel

/**
 * Today's revenue and kasbon, the unprocessed orders, the product count and the best sellers.
 */
@Composable
fun OverviewSection(viewModel: TenantViewModel, state: DashboardState.Success, tenantId: String, token: String) {
    // Recomputed only when the order or product list changes, not on every recomposition.
    val topProducts = remember(state.allOrders, state.allProducts) { topProducts(state) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { OverviewFigure("Pendapatan Hari Ini", formatRupiah(state.revenue)) }
        item { OverviewFigure("Kasbon Hari Ini", formatRupiah(state.kasbon)) }
        item { OverviewFigure("Pesanan Belum Diproses", "${state.newOrdersCount}") }
        item { OverviewFigure("Jumlah Produk", "${state.totalProducts}") }
        item { Text("Produk Terlaris", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // Also shown when every order is cancelled or carries no items.
        if (topProducts.isEmpty()) {
            item { Text("Belum ada penjualan") }
        }
        // Up to five cards, most sold first.
        items(topProducts) { product ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(product.name, fontWeight = FontWeight.Bold)
                        Text(formatRupiah(product.price), style = MaterialTheme.typography.bodySmall)
                    }
                    Text("${product.sales} terjual")
                }
            }
        }
    }
}

/**
 * A card with a label and a large bold value.
 */
@Composable
private fun OverviewFigure(label: String, value: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The five products sold most, counted as the sum of their quantities in the orders' items.
 */
private fun topProducts(state: DashboardState.Success): List<TopProductAnalytics> =
    state.allOrders.filter { !it.isCancelled }.flatMap { it.items.orEmpty() }
        .groupBy { it.productId }
        .map { (productId, items) ->
            val product = state.allProducts.find { it.id == productId }
            // Cancelled orders are left out. Name and price come from the catalog product, else
            // from the first sold item, and the name falls back to an empty string. For example, a
            // product no longer in the catalog whose items read "Kopi" with qty 2 and 3 becomes
            // "Kopi" with 5 sales. Ties keep their first-seen order, because sortedByDescending is
            // stable.
            TopProductAnalytics(
                id = productId,
                name = product?.name ?: items.first().name ?: "",
                imageUrl = product?.imageUrl,
                price = product?.price ?: items.first().price,
                sales = items.sumOf { it.qty }
            )
        }
        .sortedByDescending { it.sales }
        .take(5)
