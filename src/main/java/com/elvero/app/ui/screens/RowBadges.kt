package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.Tenant

/**
 * The row's number inside the transaction's circle.
 */
@Composable
fun TransactionIconContent(index: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$index", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The row's number inside the top-up request's circle.
 */
@Composable
fun CourierTopupCircleContent(index: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$index", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun SubscriptionStatusBadge(request: SubscriptionRequest, statusColor: Color) {
    Text(
        text = (request.status ?: "pending").uppercase(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
    )
}

/**
 * An active tenant past its end date reads as expired.
 */
@Composable
fun TenantStatusLabel(tenant: Tenant, isExpired: Boolean, statusColor: Color) {
    Text(
        text = if (isExpired && tenant.status == "active") "KEDALUWARSA" else (tenant.status ?: "pending").uppercase(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun activateTenantLabel() {
    Text("Aktifkan", color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
}

@Composable
fun deactivateTenantLabel() {
    Text("Nonaktifkan", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
}
