/*
 * Renders the body of one tenant's card in three bands: a header with a numbered badge, the name,
 * the slug and a status chip; a detail block with the owner and the subscription end; and a footer
 * with a payment-gateway checkbox and one activate or deactivate button. The constructor holds all
 * the state it reads. The card changes nothing itself. It passes the tenant id to the two
 * callbacks, so the caller must update the data and recompose with a new instance. Content is an
 * extension on ColumnScope, so the caller has to invoke it from inside a Column.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.Tenant

/**
 * isExpired comes from the caller and is never derived here from subscriptionEndsAt. globalIndex
 * is printed as-is in the badge, so 3 shows "3".
 */
internal class TenantCardContent(
    private val tenant: Tenant,
    private val isExpired: Boolean,
    private val globalIndex: Int,
    private val onToggleFeatures: (String, Boolean) -> Unit,
    private val onUpdateStatus: (String, String) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ===== HEADER: ID + NAMA + STATUS =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name block all the leftover width, so a long name wraps
                // instead of pushing the status chip past the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(modifier = Modifier
                        .size(28.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
                        Text(globalIndex.toString(), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // Null name, slug and owner each get their own fallback text, so a partly
                        // filled tenant still renders.
                        Text(tenant.name ?: "Toko Tanpa Nama", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Slug: ${tenant.slug ?: "-"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }

                // Only the exact, case-sensitive status "active" with isExpired false gets the
                // first color. An active tenant with isExpired true, or any other status including
                // null, gets the second.
                val statusColor = if (tenant.status == "active" && !isExpired) Color(0xFF10B981) else Color(0xFFEF4444)
                // The chip background is the same color at 15% alpha, which keeps it tied to the
                // status decision above.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = statusColor.copy(alpha = 0.15f)
                ) {
                    TenantStatusLabel(tenant, isExpired, statusColor)
                }
            }

            Spacer(Modifier.height(10.dp))

            // ===== DETAIL: PEMILIK + MASA AKTIF =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Pemilik: ${tenant.owner ?: "-"}", style = MaterialTheme.typography.bodyMedium)
                // This color follows isExpired alone and ignores status, so an inactive tenant
                // that is not expired still shows the first color here.
                Text(getRemainingDays(tenant.subscriptionEndsAt), color = if (isExpired) Color(0xFFEF4444) else Color(0xFF10B981), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            }
            // A null end date shows the fallback text, while getRemainingDays receives the raw
            // nullable value.
            Text("Masa Aktif: ${tenant.subscriptionEndsAt ?: "Belum Aktif"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(8.dp))
            Divider()
            Spacer(Modifier.height(8.dp))

            // ===== FOOTER: TOGGLE PG + AKSI =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Payment Gateway Toggle
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // There is no local checked state. The box shows tenant.usePaymentGateway and
                    // only flips once the caller supplies a tenant with the new value. The id must
                    // be non-null when the box is clicked, since !! throws otherwise.
                    Checkbox(
                        checked = tenant.usePaymentGateway,
                        onCheckedChange = { checked ->
                            onToggleFeatures(tenant.id!!, checked)
                        }
                    )
                    Text("Payment Gateway", style = MaterialTheme.typography.bodySmall)
                }

                // Aksi Tombol
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The button depends on status only, not on expiry, so an expired but "active"
                    // tenant is still offered deactivation. Any other status, including null, is
                    // offered activation.
                    if (tenant.status != "active") {
                        TextButton(
                            onClick = { onUpdateStatus(tenant.id!!, "active") },
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { com.elvero.app.ui.screens.activateTenantLabel() }
                    } else {
                        TextButton(
                            onClick = { onUpdateStatus(tenant.id!!, "inactive") },
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { com.elvero.app.ui.screens.deactivateTenantLabel() }
                    }
                }
            }
        }
    }
}
