/*
 * Draws one courier balance top-up request as a row: a small circle holding the item's position, a
 * middle column with a title, the formatted amount and the creation time, and a pill showing the
 * status. The class only holds the request and its position. Its Content function is a ColumnScope
 * extension, so it can only be called from inside a Column or another ColumnScope receiver.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elvero.app.data.models.DeliveryTopupRequest

internal class CourierTopupCardContent(
    private val request: DeliveryTopupRequest,
    private val displayIndex: Int,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(24.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                CourierTopupCircleContent(displayIndex)
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets the text column take all the space left after the circle and spacer,
            // which pushes the status pill to the right end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Top-Up Saldo Kurir",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                // The "%,.0f" pattern needs a floating-point or decimal amount, groups thousands
                // using the default locale and rounds away the decimals; for example, 1250000.0
                // becomes Rp1,250,000 under an English locale, with no space after Rp.
                Text(
                    text = "Rp" + String.format("%,.0f", (request.amount)),
                    style = MaterialTheme.typography.bodySmall
                )
                // A null creation time shows a waiting placeholder; any other value is shown
                // exactly as stored, without formatting.
                Text(
                    text = request.createdAt ?: "Menunggu waktu...",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Matching is exact and case-sensitive; a missing status counts as pending and any
            // other status gets the red colours.
            Surface(
                color = when (request.status ?: "pending") {
                    "approved" -> Color(0xFFD1FAE5)
                    "pending" -> Color(0xFFFEF3C7)
                    else -> Color(0xFFFEE2E2)
                },
                shape = RoundedCornerShape(100.dp)
            ) {
                // The label uppercases the status with the default locale, so "approved" shows as
                // APPROVED, and its text colour follows the same three-way match as the
                // background.
                Text(
                    text = (request.status ?: "pending").uppercase(),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Black,
                    color = when (request.status ?: "pending") {
                        "approved" -> Color(0xFF065F46)
                        "pending" -> Color(0xFF92400E)
                        else -> Color(0xFF991B1B)
                    }
                )
            }
        }
    }
}
