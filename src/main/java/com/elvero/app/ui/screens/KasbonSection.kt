package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel

@Composable
fun KasbonSection(viewModel: TenantViewModel, state: DashboardState.Success, tenantId: String, token: String) {
    val context = LocalContext.current
    val groups = state.allOrders.filter { it.status == "kasbon" }
        .groupBy { it.customerName ?: "Pelanggan" }
        .map { (name, orders) -> KasbonGroup(name, orders.sumOf { it.total }, orders) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Total Kasbon: ${formatRupiah(groups.sumOf { it.total })}", fontWeight = FontWeight.Bold) }
        if (groups.isEmpty()) item { Text("Tidak ada kasbon") }
        items(groups) { group ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(group.customerName, fontWeight = FontWeight.Bold)
                    Text(formatRupiah(group.total), color = MaterialTheme.colorScheme.primary)
                    Text("${group.orders.size} pesanan", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = MarkGroupPaidAction(group, context, viewModel, tenantId, token)) { Text("Lunasi") }
                        OutlinedButton(onClick = SendReminderAction(state, context, group)) { Text("Ingatkan via WhatsApp") }
                    }
                }
            }
        }
    }
}
