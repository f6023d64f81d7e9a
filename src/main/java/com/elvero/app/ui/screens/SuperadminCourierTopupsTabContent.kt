/*
 * Renders one tenant card: a text column with the tenant's name, owner and courier balance, beside
 * a Topup button. The function only reads tenant. All interaction goes through four MutableState
 * holders owned by the caller, which this code writes but never reads. A click selects the tenant,
 * clears the amount, sets the description to a fixed default, and sets showManualDialog last. A
 * dialog driven by that flag therefore finds the other three values already set when it opens.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.Tenant

// Card content for one tenant row in the courier topups tab.
@Composable
internal fun ColumnScope.SuperadminCourierTopupsTabContent(
    tenant: Tenant,
    selectedTenantForTopup: MutableState<Tenant?>,
    manualAmountText: MutableState<String>,
    manualDescription: MutableState<String>,
    showManualDialog: MutableState<Boolean>
) {
    // The inner Column has weight 1f, so the text fills whatever width is left after the Button is
    // measured. This keeps the button at the end edge, and long names shrink the text area instead
    // of the button.
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    Text(
                        text = tenant.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                    )
                    Text(
                        text = "Pemilik: ${tenant.owner}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        Modifier,
                        Arrangement.Start,
                        Alignment.CenterVertically,
                        {
                            // The icon and balance text share one vertically centred row, with a
                            // 4dp spacer between them.
                            Icon(
                                imageVector = Icons.Default.DeliveryDining,
                                contentDescription = "Deposit Balance",
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(Modifier.width(4.dp))
                            // Balances below 10000 are multiplied by 1000 before formatting, and
                            // others pass through unchanged: 25 becomes formatRupiah(25000), while
                            // 15000 stays formatRupiah(15000). Because of the cutoff, 9999
                            // displays from 9999000 but 10000 displays from 10000. Zero and
                            // negative balances also take the multiplied branch.
                            Text(
                                text = "Saldo Kurir: ${formatRupiah(
                                    if (tenant.deliveryBalance < 10000) {
                                        tenant.deliveryBalance * 1000
                                    } else tenant.deliveryBalance
                                )}",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                            )
                        }
                    )
                }
            )
            Button(
                onClick = {
                    selectedTenantForTopup.value = tenant
                    manualAmountText.value = ""
                    manualDescription.value = "Manual topup oleh Superadmin"
                    showManualDialog.value = true
                },
                content = {
                    Text("Topup")
                }
            )
        }
    )
}
