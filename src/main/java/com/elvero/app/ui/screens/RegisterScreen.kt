package com.elvero.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvero.app.ui.components.ImageSourceButtons
import com.elvero.app.ui.viewmodels.AuthViewModel
import com.elvero.app.ui.viewmodels.RegisterState
import java.io.File

@Composable
fun RegisterScreen(preselectedPackageId: String?, onNavigateToLogin: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val authViewModel: AuthViewModel = viewModel()
    val registerState by authViewModel.registerState.collectAsState()
    val packages by authViewModel.packagesState.collectAsState()
    val paymentMethods by authViewModel.paymentMethodsState.collectAsState()
    var storeName by remember { mutableStateOf("") }
    var ownerName by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var selectedPackageId by remember { mutableStateOf(preselectedPackageId) }
    var paymentMethodId by remember { mutableStateOf<String?>(null) }
    var proofPath by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { authViewModel.paymentUrlEvent.collect(PaymentGatewayOpener(context)) }

    val selectedPackage = packages.find { it.id == selectedPackageId } ?: packages.firstOrNull()
    val isPaid = (selectedPackage?.price ?: 0.0) > 0.0

    when (val state = registerState) {
        is RegisterState.Success -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Pendaftaran Berhasil!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Toko: ${state.storeName}")
            Text("Pemilik: ${state.ownerName}")
            Text("Paket: ${state.packageName}")
            if (state.isPaid) {
                Text("Harga: ${formatRupiah(state.originalPrice)}")
                if (state.discountPercent > 0) Text("Diskon: ${state.discountPercent}%")
                Text("Total Bayar: ${formatRupiah(state.price)}", fontWeight = FontWeight.Bold)
                Text("Metode Pembayaran: ${state.paymentMethodName}")
                Text("Akun Anda menunggu verifikasi pembayaran oleh Admin.")
            } else {
                Text("Akun Anda sudah aktif. Silakan masuk.")
            }
            Button(onClick = onNavigateToLogin, modifier = Modifier.fillMaxWidth()) { Text("Ke Halaman Masuk") }
        }
        else -> Column(
            Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Daftar Toko", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            OutlinedTextField(storeName, { storeName = it }, label = { Text("Nama Toko") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(ownerName, { ownerName = it }, label = { Text("Nama Pemilik") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                password, { password = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            Text("Pilih Paket", fontWeight = FontWeight.Bold)
            packages.forEach { pkg ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.selectable(pkg.id == selectedPackage?.id) { selectedPackageId = pkg.id }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = pkg.id == selectedPackage?.id, onClick = null)
                        Column {
                            Text(pkg.name ?: "-", fontWeight = FontWeight.Bold)
                            Text("${pkg.durationDays ?: 0} hari • " + if ((pkg.price ?: 0.0) == 0.0) "Gratis" else formatRupiah(pkg.price ?: 0.0))
                        }
                    }
                }
            }
            if (isPaid) {
                Text("Metode Pembayaran", fontWeight = FontWeight.Bold)
                paymentMethods.forEach { method ->
                    Row(Modifier.selectable(method.id == paymentMethodId) { paymentMethodId = method.id }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = method.id == paymentMethodId, onClick = null)
                        Text("${method.name} ${method.accountDetails ?: ""}")
                    }
                }
                ImageSourceButtons("Bukti Bayar") { proofPath = it }
                proofPath?.let { Text("Bukti bayar dipilih", color = MaterialTheme.colorScheme.primary) }
            }
            (registerState as? RegisterState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            if (registerState is RegisterState.Loading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                Button(
                    onClick = {
                        val method = paymentMethods.find { it.id == paymentMethodId }
                        authViewModel.register(
                            storeName.trim(), ownerName.trim(), username.trim(), password, selectedPackage,
                            method?.id, method?.name, proofPath?.let { Uri.fromFile(File(it)) }, context
                        )
                    },
                    enabled = storeName.isNotBlank() && ownerName.isNotBlank() && username.isNotBlank() && password.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Daftar Sekarang") }
            }
            TextButton(onClick = onNavigateToLogin) { Text("Sudah punya akun? Masuk") }
            TextButton(onClick = onBack) { Text("Kembali") }
        }
    }
}
