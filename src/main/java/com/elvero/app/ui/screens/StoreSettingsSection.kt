package com.elvero.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.elvero.app.data.models.Tenant
import com.elvero.app.ui.components.ImageSourceButtons
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel

/**
 * The store's settings: profile, QR code, payment methods, staff, subscription and receipt printer.
 */
@Composable
fun StoreSettingsSection(viewModel: TenantViewModel, state: DashboardState.Success, tenantId: String, token: String) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        StoreProfileCard(viewModel, state.tenant, tenantId, token)
        StoreQrCard(state.tenant)
        PaymentMethodsCard(viewModel, state, tenantId, token)
        StaffCard(viewModel, state, tenantId, token)
        SubscriptionCard(viewModel, state, tenantId, token)
        PrinterSettingsCard()
    }
}

/**
 * A card of the settings section with its title above the content.
 */
@Composable
internal fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * The fields start from the loaded tenant and start again whenever a load brings a changed tenant.
 */
@Composable
private fun StoreProfileCard(viewModel: TenantViewModel, tenant: Tenant?, tenantId: String, token: String) {
    val context = LocalContext.current
    var name by remember(tenant) { mutableStateOf(tenant?.name ?: "") }
    var phone by remember(tenant) { mutableStateOf(tenant?.phone ?: "") }
    var address by remember(tenant) { mutableStateOf(tenant?.address ?: "") }
    var logo by remember(tenant) { mutableStateOf(tenant?.logoUrl) }
    var allowDelivery by remember(tenant) { mutableStateOf(tenant?.allowDelivery ?: false) }
    var allowCod by remember(tenant) { mutableStateOf(tenant?.allowCod ?: false) }
    var allowKasbon by remember(tenant) { mutableStateOf(tenant?.allowKasbon ?: false) }
    var useQueue by remember(tenant) { mutableStateOf(tenant?.useQueueSystem ?: false) }
    var feePerKm by remember(tenant) { mutableStateOf(tenant?.deliveryFeePerKm?.toLong()?.toString() ?: "") }
    var minOrder by remember(tenant) { mutableStateOf(tenant?.deliveryMinOrder?.toLong()?.toString() ?: "") }
    var originAddress by remember(tenant) { mutableStateOf(tenant?.originAddress ?: "") }
    var originLatitude by remember(tenant) { mutableStateOf(tenant?.originLatitude ?: "") }
    var originLongitude by remember(tenant) { mutableStateOf(tenant?.originLongitude ?: "") }

    val fillOrigin: (Double, Double, String) -> Unit = { lat, lng, foundAddress ->
        originLatitude = lat.toString()
        originLongitude = lng.toString()
        if (foundAddress.isNotEmpty()) originAddress = foundAddress
    }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) fillFromGps(context, fillOrigin)
    }

    SettingsCard("Profil Toko") {
        OutlinedTextField(name, { name = it }, label = { Text("Nama Toko") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(phone, { phone = it }, label = { Text("No. Telepon") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(address, { address = it }, label = { Text("Alamat") }, modifier = Modifier.fillMaxWidth())
        Text("Logo: ${logo ?: "-"}", style = MaterialTheme.typography.bodySmall)
        ImageSourceButtons("Logo") { logo = it }
        SwitchRow("Layanan Antar (Delivery)", allowDelivery) { allowDelivery = it }
        SwitchRow("Bayar di Tempat (COD)", allowCod) { allowCod = it }
        SwitchRow("Izinkan Kasbon", allowKasbon) { allowKasbon = it }
        SwitchRow("Sistem Antrean", useQueue) { useQueue = it }
        OutlinedTextField(feePerKm, { feePerKm = it }, label = { Text("Ongkir per Km") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(minOrder, { minOrder = it }, label = { Text("Minimal Order Antar") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Text("Lokasi Asal Kurir", fontWeight = FontWeight.Bold)
        OutlinedTextField(originAddress, { originAddress = it }, label = { Text("Alamat Asal") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(originLatitude, { originLatitude = it }, label = { Text("Latitude") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(originLongitude, { originLongitude = it }, label = { Text("Longitude") }, modifier = Modifier.fillMaxWidth())
        OutlinedButton(onClick = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fillFromGps(context, fillOrigin)
            } else {
                locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Ambil Lokasi GPS") }
        Button(onClick = {
            val updates = mutableMapOf<String, Any>(
                "name" to name,
                "phone" to phone,
                "address" to address,
                "allow_delivery" to allowDelivery,
                "allow_cod" to allowCod,
                "allow_kasbon" to allowKasbon,
                "use_queue_system" to useQueue,
                "delivery_fee_per_km" to (feePerKm.toDoubleOrNull() ?: 0.0),
                "delivery_min_order" to (minOrder.toDoubleOrNull() ?: 0.0),
                "origin_address" to originAddress,
                "origin_latitude" to originLatitude,
                "origin_longitude" to originLongitude
            )
            logo?.let { updates["logo_url"] = it }
            viewModel.updateTenant(tenantId, token, updates)
        }, modifier = Modifier.fillMaxWidth()) { Text("Simpan Profil") }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The device's last known position (GPS, else network), then its address from the Geocoder.
 * The listener form of the Geocoder exists from Android 13; before it only the coordinates are filled.
 */
private fun fillFromGps(context: Context, onFound: (Double, Double, String) -> Unit) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    if (location == null) {
        Toast.makeText(context, "Lokasi belum tersedia. Aktifkan GPS lalu coba lagi.", Toast.LENGTH_SHORT).show()
        return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Geocoder(context).getFromLocation(location.latitude, location.longitude, 1,
            GpsGeocodeListener(onFound, location.latitude, location.longitude))
    } else {
        onFound(location.latitude, location.longitude, "")
    }
}
