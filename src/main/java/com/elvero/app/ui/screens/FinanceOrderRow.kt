/*
 * Renders one row of a finance order list inside a Column, which is why it extends ColumnScope.
 * The first line shows the customer and the order total. The second line shows the date, item
 * count and payment method, plus a profit figure. Profit is worked out from the order's items
 * against product capital prices held in the dashboard state.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elvero.app.data.models.Order
import com.elvero.app.data.models.OrderItem
import com.elvero.app.data.models.Product
import com.elvero.app.ui.viewmodels.DashboardState

@Composable
internal fun ColumnScope.FinanceOrderRow(
    rowNumber: Int,
    state: DashboardState.Success,
    order: Order
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "$rowNumber.",
            modifier = Modifier.width(32.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        // weight(1f) gives this column all the width left after the fixed 32dp row-number cell.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A null customer name falls back to "Pelanggan".
                Text(text = order.customerName ?: "Pelanggan", fontWeight = FontWeight.Bold)
                // "%,.0f" rounds to whole units and adds default-locale grouping, e.g. 1234567.8
                // becomes "1,234,568" where the comma is the separator.
                Text(
                    text = "Rp" + String.format("%,.0f", order.total),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
            val allProducts = state.allProducts
            // Profit: sales revenue minus the capital price of every sold item
            val profit = remember(order, allProducts) {
                var revenue = 0.0
                var cogs = 0.0
                // Null items give a profit of 0. A product with no match in allProducts counts its
                // capital as 0, e.g. price 10000 x qty 3 with capital 7000 gives 30000 - 21000 =
                // 9000.
                order.items?.forEach { item ->
                    val product = state.allProducts.find { it.id == item.productId }
                    val cap = product?.capitalPrice ?: 0.0
                    revenue += (item.price * item.qty)
                    cogs += (cap * item.qty)
                }
                revenue - cogs
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Keeps the text before the first space of createdAt, or an empty string when it
                // is null.
                val date = order.createdAt?.split(" ")?.firstOrNull() ?: ""
                // Counts order lines, not the sum of quantities.
                val itemCount = order.items?.size ?: 0
                Text(
                    text = "$date • $itemCount item • ${order.paymentMethod ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // A negative profit prints with a minus sign.
                Text(
                    text = "Laba: Rp${String.format("%,.0f", profit)}",
                    color = Color(0xFF10B981),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}
