package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.DeliveryTopupRequest
import com.elvero.app.ui.components.ImageSourceButtons
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel

@Composable
fun FinanceSection(viewModel: TenantViewModel, state: DashboardState.Success, tenantId: String, token: String) {
    val sales = state.allOrders.filter { it.status == "paid" }
    val profit = sales.sumOf { order ->
        order.items.orEmpty().sumOf { item ->
            (item.price - (state.allProducts.find { it.id == item.productId }?.capitalPrice ?: 0.0)) * item.qty
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Penjualan", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Total Penjualan: ${formatRupiah(sales.sumOf { it.total })}")
        Text("Total Laba: ${formatRupiah(profit)}")
        if (sales.isEmpty()) Text("Belum ada penjualan")
        sales.forEachIndexed { index, order ->
            Card(Modifier.fillMaxWidth()) { FinanceOrderRow(index + 1, state, order) }
        }

        Text("Saldo Kurir", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(formatRupiah(state.tenant?.deliveryBalance ?: 0.0), style = MaterialTheme.typography.headlineSmall)
        if (state.allDeliveryTransactions.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                state.allDeliveryTransactions.forEachIndexed { index, transaction -> FinanceTransactionRowContent(index + 1, transaction) }
            }
        }

        CourierTopupForm(viewModel, state, tenantId, token)
        if (state.allCourierTopups.isNotEmpty()) {
            Text("Riwayat Top-Up", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Card(Modifier.fillMaxWidth()) {
                state.allCourierTopups.forEachIndexed { index, request -> with(CourierTopupCardContent(request, index + 1)) { Content() } }
            }
        }
    }
}

@Composable
private fun CourierTopupForm(viewModel: TenantViewModel, state: DashboardState.Success, tenantId: String, token: String) {
    var amount by remember { mutableStateOf("") }
    var methodId by remember { mutableStateOf<String?>(null) }
    var proofPath by remember { mutableStateOf<String?>(null) }
    Text("Top-Up Saldo Kurir", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    OutlinedTextField(amount, { amount = it }, label = { Text("Nominal Top-Up") }, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    state.allAdminPaymentMethods.forEach { method ->
        Row(Modifier.fillMaxWidth().selectable(methodId == method.id) { methodId = method.id }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = methodId == method.id, onClick = null)
            Text("${method.name} - ${method.details}")
        }
    }
    ImageSourceButtons("Bukti Transfer") { proofPath = it }
    if (proofPath != null) Text("Bukti transfer dipilih")
    Button(enabled = amount.toDoubleOrNull() != null, onClick = {
        viewModel.addCourierTopupRequest(tenantId, token, DeliveryTopupRequest(tenantId = tenantId, paymentMethodId = methodId,
            amount = amount.toDouble(), paymentProofUrl = proofPath))
        amount = ""
        proofPath = null
    }) { Text("Kirim Permintaan Top-Up") }
}
