/*
 * A superadmin settings form and a report of orders and approved payments across all stores. The
 * settings fields start from the values kept on the device by SessionManager. One load on opening
 * then overwrites them with the server's settings. Saving hands every field to saveApiSettings,
 * and the test button hands its flags to testConnection. The report joins approved subscription
 * and delivery top-up requests into one payment list, shown with its own count and total under the
 * list of every store's orders.
 */
package com.elvero.app.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.SessionManager
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.api.getSettingsMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun SuperadminSettingsSection(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { SessionManager(context) }
    // Trial days and markup are held as text, so the field can show partial or invalid input while
    // it is typed.
    val trialDays = remember { mutableStateOf(session.getTrialDurationDays().toString()) }
    val biteshipKey = remember { mutableStateOf(session.getBiteshipApiKey()) }
    val biteshipWebhook = remember { mutableStateOf(session.getBiteshipWebhookSecret()) }
    val biteshipMarkup = remember { mutableStateOf(session.getBiteshipMarkup().toString()) }
    val whatsapp = remember { mutableStateOf(session.getWhatsappNumber()) }
    // These two have no copy on the device, so they start as "manual" and empty until the server
    // load fills them.
    val gatewayType = remember { mutableStateOf("manual") }
    val gatewayKey = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val testStatus = remember { mutableStateOf<String?>(null) }
    val expandedGwType = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // The read-only gateway field below uses this same interactionSource, and expandedGwTypeEffect
    // is given both it and the menu flag. Keying on the source starts the effect once for the life
    // of the section.
    LaunchedEffect(interactionSource) { expandedGwTypeEffect(interactionSource, expandedGwType) }
    // Once on opening, each field takes the server's value where the server holds one.
    LaunchedEffect(Unit) {
        // Pairs each server setting key with the state that shows it. A loaded value replaces
        // anything typed before the load finished. A failed load keeps the device values and only
        // prints the trace.
        val fields = mapOf("trial_duration_days" to trialDays, "biteship_api_key" to biteshipKey, "biteship_webhook_secret" to biteshipWebhook,
            "biteship_markup" to biteshipMarkup, "whatsapp_number" to whatsapp, "payment_gateway_type" to gatewayType, "payment_gateway_api_key" to gatewayKey)
        try {
            val settings = ApiClient.instance.getSettingsMap()
            // Keys missing from the map are skipped. For example, if the settings hold only
            // "biteship_markup" with "2000", only the markup field changes to "2000".
            fields.forEach { (key, field) -> settings[key]?.let { field.value = it } }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The column scrolls because its fields and buttons can be taller than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each field writes straight into the same state that the load fills and the save reads.
        listOf(
            "Durasi Trial (hari)" to trialDays,
            "Biteship API Key" to biteshipKey,
            "Biteship Webhook Secret" to biteshipWebhook,
            "Biteship Markup (Rp)" to biteshipMarkup,
            "Nomor WhatsApp Admin" to whatsapp
        ).forEach { (label, value) ->
            OutlinedTextField(value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        Box {
            // The field is read-only and ignores typing, so the gateway type can change only
            // through the menu items or the server load.
            OutlinedTextField(
                value = gatewayType.value,
                onValueChange = {},
                readOnly = true,
                label = { Text("Tipe Payment Gateway") },
                trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
                interactionSource = interactionSource,
                modifier = Modifier.fillMaxWidth()
            )
            DropdownMenu(expanded = expandedGwType.value, onDismissRequest = { expandedGwType.value = false }) {
                // A server value outside these three is still shown as it stands, because the
                // field displays gatewayType verbatim.
                listOf("manual", "midtrans", "xendit").forEach { type ->
                    DropdownMenuItem(text = { Text(type) }, onClick = {
                        gatewayType.value = type
                        expandedGwType.value = false
                    })
                }
            }
        }
        OutlinedTextField(value = gatewayKey.value, onValueChange = { gatewayKey.value = it }, label = { Text("API Key Payment Gateway") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Setting isSaving disables this button and changes its label. The same state is also
        // passed to saveApiSettings with all the fields.
        Button(
            onClick = {
                // On the main thread, where saveApiSettings shows its toast.
                scope.launch(Dispatchers.Main) {
                    isSaving.value = true
                    saveApiSettings(token, session, context, trialDays, biteshipKey, biteshipWebhook, biteshipMarkup, whatsapp, gatewayType, gatewayKey, isSaving)
                }
            },
            enabled = !isSaving.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isSaving.value) "Menyimpan..." else "Simpan Pengaturan") }
        // The button stays disabled while testing.value is true. Both states are handed to
        // testConnection, which runs in the composition's scope.
        OutlinedButton(onClick = { scope.launch { testConnection(testing, testStatus) } }, enabled = !testing.value, modifier = Modifier.fillMaxWidth()) {
            Text(if (testing.value) "Menguji..." else "Tes Koneksi")
        }
        // The colour is picked by prefix: text starting with "Koneksi Berhasil" is green, and any
        // other text uses the error colour. A null status shows nothing.
        testStatus.value?.let { Text(it, color = if (it.startsWith("Koneksi Berhasil")) Color(0xFF10B981) else MaterialTheme.colorScheme.error) }
    }
}

@Composable
internal fun SuperadminReportsSection(state: SuperadminUiState) {
    // Only approved requests count. Both kinds are mapped to SuperadminReportItem so they can be
    // summed together. For example, one approved subscription of 100000 and one approved top-up of
    // 50000 give 2 payments and a total of 150000.
    val payments = state.subscriptionRequests.filter { it.status == "approved" }.map { SuperadminReportItem(it.id, it.tenantId, it.amount, it.createdAt) } +
        state.deliveryTopupRequests.filter { it.status == "approved" }.map { SuperadminReportItem(it.id, it.tenantId, it.amount, it.createdAt) }
    // Falls back to the raw tenantId when no tenant in the list has that id. Each row searches the
    // tenant list from the start.
    fun tenantName(tenantId: String) = state.tenants.find { it.id == tenantId }?.name ?: tenantId

    SuperadminList {
        item {
            Text("Pesanan Semua Toko (${state.allOrders.size})", fontWeight = FontWeight.Bold)
            // Sums the total of every order in allOrders, whatever its status.
            Text("Total Pesanan: ${formatRupiah(state.allOrders.sumOf { it.total })}")
        }
        items(state.allOrders) { order ->
            SuperadminReportRow(tenantName(order.tenantId), "${order.customerName ?: "-"} • ${order.status} • ${order.createdAt ?: ""}", order.total)
        }
        item {
            Text("Pembayaran Disetujui (${payments.size})", fontWeight = FontWeight.Bold)
            Text("Total Pembayaran: ${formatRupiah(payments.sumOf { it.amount })}")
        }
        // A payment without createdAt shows "-" as its detail.
        items(payments) { payment -> SuperadminReportRow(tenantName(payment.tenantId), payment.createdAt ?: "-", payment.amount) }
    }
}

/**
 * A card row with a title and a detail on the left. Weight 1f on the text column pushes the
 * formatted amount to the right edge.
 */
@Composable
private fun SuperadminReportRow(title: String, detail: String, amount: Double) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(detail, style = MaterialTheme.typography.bodySmall)
            }
            Text(formatRupiah(amount), fontWeight = FontWeight.SemiBold)
        }
    }
}
