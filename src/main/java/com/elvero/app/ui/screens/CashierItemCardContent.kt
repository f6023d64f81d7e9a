/*
 * Renders one product row for the cashier screen: a thumbnail card, the name and price, an
 * optional stock line and quantity buttons. The class is built with a product, its current
 * quantity, a Context and a cart map keyed by String. The map and quantity are handed to
 * removeOneHandler and addOneHandler, which supply the click callbacks. Content extends
 * ColumnScope, so it can only be called inside a Column.
 */
package com.elvero.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.Product

class CashierItemCardContent(
    private val product: Product,
    private val qty: Int,
    private val context: Context,
    private val cart: SnapshotStateMap<String, Int>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Card(
                modifier = Modifier.size(60.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) { ProductIconContent(product) }
            Spacer(Modifier.width(12.dp))
            // A weight of 1f gives the text column all width left over after the thumbnail and
            // buttons, which keeps the buttons at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(product.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // A discount counts only when it is non-null and above zero, so null, zero or
                // negative values show just the base price. For example, price 10000 with discount
                // 2000 shows 8000, followed by 10000 struck through.
                val hasDiscount = product.discount != null && product.discount!! > 0.0
                val displayPrice = if (hasDiscount) product.price - (product.discount ?: 0.0) else product.price
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(formatCurrency(displayPrice), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    if (hasDiscount) {
                        Spacer(Modifier.width(6.dp))
                        Text(formatCurrency(product.price), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall.copy(textDecoration = TextDecoration.LineThrough))
                    }
                }
                // A null stock hides this line. Counts of 5 or less use the error color, so 5
                // shows in red and 6 does not.
                product.stock?.let { stock ->
                    Text("Stok: $stock", style = MaterialTheme.typography.labelSmall, color = if (stock <= 5) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // At qty 0 only the plus button is drawn, with no minus button and no count.
                if (qty > 0) {
                    // Keying remember on qty and product rebuilds the callback when either
                    // changes, so the handler receives the current count rather than the one from
                    // the first composition.
                    val onRemove = remember(qty, product) { removeOneHandler(qty, cart, product) }
                    IconButton(onClick = onRemove, modifier = Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer)) { MinusIcon() }
                    Text("$qty", fontWeight = FontWeight.Bold)
                }
                // This callback is also rebuilt when the context changes, because addOneHandler
                // takes the context as an argument.
                val onAdd = remember(product, qty, context) { addOneHandler(product, qty, cart, context) }
                IconButton(onClick = onAdd, modifier = Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer)) { PlusIcon() }
            }
        }
    }
}
