/*
 * Renders one transaction as a padded row: a tinted circular icon picked from the row's display
 * index, then a weighted column holding a readable description, a signed and coloured amount, and
 * the raw creation time. As an extension on ColumnScope it can only be called from inside a
 * Column-like parent.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elvero.app.data.models.DeliveryTransaction

@Composable
internal fun ColumnScope.FinanceTransactionRowContent(
    displayIndex: Int,
    transaction: DeliveryTransaction
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
            modifier = Modifier.size(28.dp)
        ) {
            // The icon depends only on displayIndex, not on the transaction's type or description.
            TransactionIconContent(displayIndex)
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Description & Date
        Column(modifier = Modifier.weight(1f)) {
            // A null description falls back to the generic label, so the matching below always has
            // a string.
            val rawDesc = transaction.description ?: "Transaksi"
            val displayDesc = when {
                // This branch must precede the plain "Usage:" one. For example, "Usage: x (Order
                // #123)" gives "123)" after the marker, then "123" before the parenthesis, so it
                // shows "Ongkos Kirim Pesanan #123".
                rawDesc.startsWith("Usage:") && rawDesc.contains("(Order #") -> {
                    val orderNum = rawDesc.substringAfter("(Order #").substringBefore(")")
                    "Ongkos Kirim Pesanan #$orderNum"
                }
                rawDesc.startsWith("Usage:") -> "Ongkos Kirim Pesanan"
                // Both spellings match case-insensitively, and only after the usage branches have
                // failed.
                rawDesc.contains("Top up", ignoreCase = true) || rawDesc.contains("Topup", ignoreCase = true) -> "Top-Up Saldo Kurir"
                else -> rawDesc
            }

            Text(
                text = displayDesc,
                fontWeight = FontWeight.Bold
            )
            
            // Only the exact lowercase value "credit" counts as incoming; every other type gets a
            // minus sign and red.
            val amountPrefix = if (transaction.type == "credit") "+" else "-"
            val amountColor = if (transaction.type == "credit") Color(0xFF10B981) else Color(0xFFEF4444)
            
            // The pattern adds grouping separators and drops decimals with rounding, so 15000.6
            // becomes 15,001 under the default locale's separators.
            Text(
                text = "$amountPrefix Rp${String.format("%,.0f", transaction.amount)}",
                style = MaterialTheme.typography.bodyMedium,
                color = amountColor,
                fontWeight = FontWeight.Bold
            )
            
            // The timestamp is shown unformatted, and a null timestamp becomes empty text.
            Text(
                text = transaction.createdAt ?: "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
