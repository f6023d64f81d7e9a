/*
 * Renders a top-up request's status as a small bold padded label, tinted with the color the caller
 * passes in.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.DeliveryTopupRequest

@Composable
internal fun ColumnScope.CourierTopupStatus(req: DeliveryTopupRequest, statusColor: Color) {
    // A null status shows as PENDING; any other status is upper-cased, so "approved" displays as
    // APPROVED.
    Text(
        text = req.status?.uppercase() ?: "PENDING",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
    )
}
