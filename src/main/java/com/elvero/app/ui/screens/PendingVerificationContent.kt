/*
 * Shows a column of orders whose transfer proof awaits verification: a bold heading, then one
 * full-width outlined button per order. Each button opens the order's paymentProofUrl through an
 * ACTION_VIEW intent, and its label shows that order's total. The caller supplies the list, so an
 * empty list shows only the heading.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.Order

/**
 * Holds no state beyond the remembered click handlers. The context both starts activities and
 * shows toasts.
 */
@Composable
fun PendingVerificationContent(
    pendingVerificationOrders: List<Order>,
    context: Context
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Ada bukti transfer menunggu verifikasi",
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        pendingVerificationOrders.forEach { order ->
            // Opens the transfer proof attached to this order
            val action = remember(order, context) {
                {
                    // The lambda is remembered with order and context as keys, so a changed order
                    // or context builds a new click handler. A link that no app can open shows a
                    // toast instead of propagating.
                    try {
                        // A failure from either call, such as no installed app being able to
                        // handle the link, lands in the catch below.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(order.paymentProofUrl))
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(context, "Gagal membuka bukti transfer", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Full width with a 4 dp gap below keeps stacked buttons apart. The content tint
            // matches the heading colour.
            OutlinedButton(
                onClick = action,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onTertiaryContainer
                )
            ) {
                // The icon is decorative, so contentDescription is null; the label text next to it
                // names the action.
                Icon(
                    imageVector = Icons.Default.Image,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                                 // The label is held to one line with an ellipsis, so a long total
                                 // cannot make the button taller.
                                 Text(
                                     text = "Lihat Bukti (Total: Rp ${formatCurrency(order.total)})",
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
            }
        }
    }
}
