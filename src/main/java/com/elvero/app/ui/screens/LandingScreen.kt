package com.elvero.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvero.app.R

@Composable
fun LandingScreen(
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onLoginClick: () -> Unit,
    onRegisterClick: (String?) -> Unit
) {
    val context = LocalContext.current
    // A saved server URL gives a new view model, which loads the landing data from that server.
    var serverVersion by remember { mutableIntStateOf(0) }
    val landingViewModel: LandingViewModel = viewModel(key = "landing_$serverVersion")
    val uiState by landingViewModel.uiState.collectAsState()
    var showApiConfig by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onToggleDarkMode) {
                Icon(if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = if (isDarkMode) "Mode Terang" else "Mode Gelap")
            }
            IconButton(onClick = { showApiConfig = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Ubah API Server")
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onLoginClick, modifier = Modifier.weight(1f)) { Text("Masuk") }
            OutlinedButton(onClick = { onRegisterClick(null) }, modifier = Modifier.weight(1f)) { Text("Daftar") }
        }
        when (val state = uiState) {
            LandingUiState.Loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is LandingUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is LandingUiState.Success -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Text("Paket Langganan", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                items(state.packages) { pkg ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(pkg.name ?: "-", fontWeight = FontWeight.Bold)
                            Text("${pkg.durationDays ?: 0} hari • " + if ((pkg.price ?: 0.0) == 0.0) "Gratis" else formatRupiah(pkg.price ?: 0.0))
                            pkg.badge?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            TextButton(onClick = { onRegisterClick(pkg.id) }) { Text("Pilih Paket") }
                        }
                    }
                }
                if (state.paymentMethods.isNotEmpty()) {
                    item { Text("Metode Pembayaran", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                    items(state.paymentMethods) { method ->
                        Text("${method.name} (${method.type}) ${method.accountDetails ?: ""}")
                    }
                }
                if (state.supports.isNotEmpty()) {
                    item { Text("Bantuan", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                    items(state.supports) { support -> Text("${support.name}: ${support.phone}") }
                }
                state.whatsappNumber?.let { number ->
                    item {
                        Spacer(Modifier.padding(4.dp))
                        OutlinedButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number")))
                        }, modifier = Modifier.fillMaxWidth()) { Text("Hubungi via WhatsApp") }
                    }
                }
            }
        }
    }

    if (showApiConfig) {
        ApiConfigDialog(onDismiss = {
            showApiConfig = false
            serverVersion++
        })
    }
}
