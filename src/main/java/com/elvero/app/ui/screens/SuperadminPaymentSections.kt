package com.elvero.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.Tenant
import com.elvero.app.data.models.TenantPaymentMethod

@Composable
internal fun SuperadminSubscriptionsSection(viewModel: SuperadminViewModel, state: SuperadminUiState, token: String) {
    SuperadminList {
        items(state.subscriptionRequests) { request ->
            Card(Modifier.fillMaxWidth()) {
                SubscriptionRequestCardContent(request, state.tenants.find { it.id == request.tenantId }, state.packages.find { it.id == request.packageId })(this)
                if ((request.status ?: "pending") == "pending") {
                    Row(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { viewModel.approveSubscriptionRequest(token, request) }) { Text("Setujui") }
                        OutlinedButton(onClick = { viewModel.rejectSubscriptionRequest(token, request.id ?: "") }) { Text("Tolak") }
                    }
                }
            }
        }
    }
}

@Composable
internal fun SuperadminCourierTopupsSection(viewModel: SuperadminViewModel, state: SuperadminUiState, token: String) {
    val context = LocalContext.current
    val selectedTenant = remember { mutableStateOf<Tenant?>(null) }
    val amountText = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val showDialog = remember { mutableStateOf(false) }

    SuperadminList {
        item { Text("Permintaan Topup Deposit Kurir", fontWeight = FontWeight.Bold) }
        items(state.deliveryTopupRequests) { request ->
            val statusColor = when (request.status) {
                "approved" -> Color(0xFF10B981)
                "rejected" -> Color(0xFFEF4444)
                else -> Color(0xFFF59E0B)
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp)) {
                    Text(state.tenants.find { it.id == request.tenantId }?.name ?: request.tenantId, fontWeight = FontWeight.Bold)
                    Text("Nominal: ${formatRupiah(request.amount)}")
                    Text(request.createdAt ?: "", style = MaterialTheme.typography.bodySmall)
                }
                CourierTopupStatus(request, statusColor)
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if ((request.status ?: "pending") == "pending") {
                        Button(onClick = ApproveTopupAction({ viewModel.approveDeliveryTopupRequest(token, it) }, request)) { Text("Setujui") }
                        OutlinedButton(onClick = RejectTopupAction({ viewModel.rejectDeliveryTopupRequest(token, it) }, request)) { Text("Tolak") }
                    }
                    TextButton(onClick = ShowProofImageAction({ url ->
                        try {
                            if (url != null) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            Toast.makeText(context, "Gagal membuka bukti transfer", Toast.LENGTH_SHORT).show()
                        }
                    }, request)) { Text("Lihat Bukti") }
                }
            }
        }
        item { Text("Topup Manual per Toko", fontWeight = FontWeight.Bold) }
        items(state.tenants) { tenant ->
            Card(Modifier.fillMaxWidth()) { SuperadminCourierTopupsTabContent(tenant, selectedTenant, amountText, description, showDialog) }
        }
    }

    val tenant = selectedTenant.value
    if (showDialog.value && tenant != null) {
        SuperadminFormDialog(
            "Topup Manual ${tenant.name}",
            listOf("Nominal" to amountText, "Keterangan" to description),
            onDismiss = { showDialog.value = false },
            onConfirm = { amountText.value.toDoubleOrNull()?.let { viewModel.addManualDeliveryTransaction(token, tenant.id, it, description.value) } }
        )
    }
}

@Composable
internal fun SuperadminPackagesSection(viewModel: SuperadminViewModel, state: SuperadminUiState, token: String) {
    var showDialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<SubscriptionPackage?>(null) }

    SuperadminList {
        item {
            Button(onClick = {
                editing = null
                showDialog = true
            }) { Text("Tambah Paket") }
        }
        item { OutlinedButton(onClick = { viewModel.seedDefaultPackages(token) }) { Text("Buat Paket Default") } }
        items(state.packages.filterNot { isDeletedPackage(it) }) { pack ->
            Card(Modifier.fillMaxWidth()) {
                SuperadminPackageCardContent(pack, {
                    editing = it
                    showDialog = true
                }, { viewModel.deleteSubscriptionPackage(token, it) })(this)
            }
        }
    }

    if (showDialog) {
        val pack = editing
        val name = remember { mutableStateOf(pack?.name ?: "") }
        val days = remember { mutableStateOf((pack?.durationDays ?: 30).toString()) }
        val price = remember { mutableStateOf(pack?.price?.toLong()?.toString() ?: "") }
        val description = remember { mutableStateOf(pack?.badge ?: "") }
        SuperadminFormDialog(
            if (pack == null) "Tambah Paket" else "Edit Paket",
            listOf("Nama Paket" to name, "Durasi (hari)" to days, "Harga" to price, "Deskripsi" to description),
            onDismiss = { showDialog = false },
            onConfirm = {
                viewModel.saveSubscriptionPackage(token, pack?.id, name.value, days.value.toIntOrNull() ?: 30, price.value.toDoubleOrNull() ?: 0.0, description.value)
            }
        )
    }
}

@Composable
internal fun SuperadminPaymentMethodsSection(viewModel: SuperadminViewModel, state: SuperadminUiState, token: String) {
    var showDialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<TenantPaymentMethod?>(null) }

    SuperadminList {
        item {
            Button(onClick = {
                editing = null
                showDialog = true
            }) { Text("Tambah Metode") }
        }
        items(state.masterPaymentMethods) { method ->
            Card(Modifier.fillMaxWidth()) {
                PaymentMethodCardContent(method, {
                    editing = it
                    showDialog = true
                }, { id -> id?.let { viewModel.deleteMasterPaymentMethod(token, it) } })
            }
        }
    }

    if (showDialog) {
        val method = editing
        val name = remember { mutableStateOf(method?.name ?: "") }
        val type = remember { mutableStateOf(method?.type ?: "bank") }
        val details = remember { mutableStateOf(method?.details ?: "") }
        SuperadminFormDialog(
            if (method == null) "Tambah Metode Bayar" else "Edit Metode Bayar",
            listOf("Nama Metode" to name, "Tipe" to type, "Detail Akun" to details),
            onDismiss = { showDialog = false },
            onConfirm = { viewModel.saveMasterPaymentMethod(token, method?.id, name.value, type.value, details.value) }
        )
    }
}
