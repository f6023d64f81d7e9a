/*
 * Renders one subscription request as a row: a column of tenant name, package name, an optional
 * struck-through original price and the requested amount, with a status badge at the end. The
 * matched tenant and package may be null, and each text then falls back to fields of the request
 * itself. The status colour is worked out once and shared by the badge's tinted background and the
 * badge.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.Tenant

internal class SubscriptionRequestCardContent(private val request: SubscriptionRequest, private val matchingTenant: Tenant?, private val matchingPackage: SubscriptionPackage?) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // take(8) returns the whole id when it is shorter than eight characters, and "..." is
        // added either way.
        val tenantName = matchingTenant?.name ?: "Toko ID: ${request.tenantId.take(8)}..."
        // Green for approved requests, red for everything else
        val statusColor = if (request.status == "approved") Color(0xFF10B981) else Color(0xFFEF4444)
        // The background uses the same hue at 12% alpha.
        val statusBgColor = statusColor.copy(alpha = 0.12f)
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column the leftover width, which keeps the badge at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tenantName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Without a matched package, the id "trial_package_default" shows "Uji Coba" and
                // any other id shows "Langganan Bulanan".
                val packageName = matchingPackage?.name ?: if (request.packageId == "trial_package_default") "Uji Coba" else "Langganan Bulanan"
                Text(
                    text = "Paket: $packageName",
                    style = MaterialTheme.typography.bodySmall
                )
                val discount = matchingPackage?.discount
                // A null discount counts as 0, so the line appears only for a positive discount;
                // discount 10.0 adds "(-10.0%)" after the price.
                if (matchingPackage != null && (discount ?: 0.0) > 0.0) {
                    // A null price is formatted as 0.
                    val price = matchingPackage.price
                    Text(
                        text = "Asli: ${formatRupiah(price ?: 0.0)} (-${matchingPackage.discount}%)",
                        style = MaterialTheme.typography.bodySmall.copy(
                            textDecoration = TextDecoration.LineThrough
                        ),
                        color = Color.Gray
                    )
                }
                // Shown for every request, whether or not a package matched.
                Text(
                    text = "Nominal: ${formatRupiah(request.amount)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Surface(shape = RoundedCornerShape(6.dp), color = statusBgColor) {
                SubscriptionStatusBadge(request = request, statusColor = statusColor)
            }
        }
    }
}
