/*
 * Draws one staff entry inside a column: a name block on the left and a delete button in the error
 * colour on the right, spaced across the full row width. Tapping the button passes the member's id
 * to the caller's onDeleteStaff, and this code does no deletion itself.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.UserData

@Composable
internal fun ColumnScope.StaffManagementItemContent(
    onDeleteStaff: (String) -> Unit,
    staffMember: UserData
) {
    Row(
        modifier = Modifier.padding(12.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            // Prefer the name, then the username, skipping blank or "Unknown" values.
            val displayName = staffMember.name?.takeIf { it.isNotBlank() && it != "Unknown" }
                ?: staffMember.username.takeIf { it.isNotBlank() && it != "Unknown" }
                ?: ("Staf #" + staffMember.id.take(4))
            Text(
                text = displayName,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            // The handle line appears for any non-blank username, including "Unknown", even though
            // the title skips that value.
            if (staffMember.username.isNotBlank()) {
                Text(
                    text = "@" + staffMember.username,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Keying on both inputs rebuilds the click lambda when the callback or member changes, so
        // a reused row never deletes the previous member's id.
        val onDelete = remember(onDeleteStaff, staffMember) { { onDeleteStaff(staffMember.id) } }
        IconButton(
            onClick = onDelete,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            )
        ) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
