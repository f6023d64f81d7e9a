/*
 * Draws one subscription package as a padded row inside a column scope, with its name, duration,
 * price and an optional description on the left and edit and delete icon buttons on the right. The
 * class holds the package and two callbacks, and its invoke is then called from composable code
 * that supplies the ColumnScope. Edit hands back the whole package object, while delete passes
 * only its id string.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import com.elvero.app.data.models.SubscriptionPackage

internal class SuperadminPackageCardContent(
    private val pack: SubscriptionPackage,
    private val onEditClick: (SubscriptionPackage) -> Unit,
    private val onDeleteClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) { with(columnScope) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A weight of 1f gives the text column all the width the buttons leave, so the
                    // buttons stay at the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(pack.name ?: "Paket Tanpa Nama", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // A missing duration is shown as 30 days, and a missing price is formatted
                        // as 0.0.
                        Text("Durasi: ${pack.durationDays ?: 30} Hari", style = MaterialTheme.typography.bodySmall)
                        Text("Harga: ${formatRupiah(pack.price ?: 0.0)}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        // The description line appears only for non-blank text, so a null badge,
                        // "" or "   " hides it.
                        if (!pack.badge.isNullOrBlank()) {
                            Text("Deskripsi: ${pack.badge}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Action buttons
                    Row(verticalAlignment = Alignment.Top) {
                        IconButton(onClick = { onEditClick(pack) }) { Icon(Icons.Default.Edit, contentDescription = "Edit Paket", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp)) }
                        // The id must be non-null when the button is pressed, because the !! is
                        // evaluated at click time.
                        IconButton(onClick = { onDeleteClick(pack.id!!) }) { Icon(Icons.Default.Delete, contentDescription = "Hapus Paket", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) }
                    }
                }
            } }
}
