/*
 * Renders one payment method as a row, with name, uppercased type and account details stacked on
 * the left and edit and delete icon buttons on the right. The edit button hands the whole method
 * back to the caller. The delete button hands back only its id, which may be null.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.TenantPaymentMethod

@Composable
internal fun ColumnScope.PaymentMethodCardContent(
    method: TenantPaymentMethod,
    onEditClick: (TenantPaymentMethod) -> Unit,
    onDeleteClick: (String?) -> Unit
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the buttons leave over, so the buttons
        // stay at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = method.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // uppercase() shows the stored type in capitals, so a type stored as "card" appears as
            // "Tipe: CARD".
            Text(
                text = "Tipe: ${method.type.uppercase()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = "Detail Akun: ${method.details}",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            IconButton(onClick = { onEditClick(method) }) { Icon(Icons.Default.Edit, contentDescription = null) }
            // Only the id reaches the delete callback, and a null id is passed through unchanged
            // for the caller to handle.
            IconButton(onClick = { onDeleteClick(method.id) }) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
    }
}
