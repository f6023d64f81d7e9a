package com.elvero.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.ui.components.ImageSourceButtons
import com.elvero.app.ui.viewmodels.DashboardState
import com.elvero.app.ui.viewmodels.TenantViewModel

/**
 * The store's subscription term, a request for a package (paid to one of the platform's payment
 * methods, with a proof image), the store's past requests and the platform's support contacts.
 */
@Composable
internal fun SubscriptionCard(viewModel: TenantViewModel, state: DashboardState.Success, tenantId: String, token: String) {
    // Deleted packages arrive as true, 1, "1" or "true".
    val packages = state.allPackages.filterNot { isDeletedPackage(it) }
    var packageId by remember { mutableStateOf<String?>(null) }
    var paymentMethodId by remember { mutableStateOf<String?>(null) }
    var proof by remember { mutableStateOf<String?>(null) }
    SettingsCard("Langganan") {
        Text("Berlaku sampai: ${state.tenant?.subscriptionEndsAt ?: "-"}")
        Text(getRemainingDays(state.tenant?.subscriptionEndsAt), fontWeight = FontWeight.Bold)
        Text("Pilih Paket", fontWeight = FontWeight.Bold)
        packages.forEach { pkg ->
            ChoiceRow("${pkg.name} - ${formatRupiah(packagePrice(pkg))}", packageId == pkg.id) { packageId = pkg.id }
        }
        Text("Bayar ke", fontWeight = FontWeight.Bold)
        state.allAdminPaymentMethods.forEach { method ->
            ChoiceRow("${method.name} - ${method.details}", paymentMethodId == method.id) { paymentMethodId = method.id }
        }
        Text("Bukti Bayar: ${proof ?: "-"}", style = MaterialTheme.typography.bodySmall)
        ImageSourceButtons("Bukti Bayar") { proof = it }
        Button(onClick = {
            val pkg = packages.find { it.id == packageId } ?: return@Button
            viewModel.addSubscriptionRequest(tenantId, token, SubscriptionRequest(
                tenantId = tenantId, packageId = pkg.id!!, paymentMethodId = paymentMethodId,
                amount = packagePrice(pkg), paymentProofUrl = proof
            ))
            proof = null
        }, modifier = Modifier.fillMaxWidth()) { Text("Ajukan Langganan") }
        Text("Riwayat Pengajuan", fontWeight = FontWeight.Bold)
        state.allSubscriptionRequests.forEach { request ->
            Card(Modifier.fillMaxWidth()) {
                SubscriptionRequestCardContent(request, state.tenant, state.allPackages.find { it.id == request.packageId })(this)
            }
        }
        Text("Kontak Bantuan", fontWeight = FontWeight.Bold)
        state.allSupports.forEach { support -> Text("${support.name}: ${support.phone}") }
    }
}

/**
 * The price after the package's discount, plus its tax, as at registration.
 */
private fun packagePrice(pkg: SubscriptionPackage): Double {
    val basePrice = pkg.price ?: 0.0
    val discounted = basePrice - (basePrice * (pkg.discount ?: 0.0) / 100.0)
    return discounted + discounted * (pkg.taxRate ?: 0.0) / 100.0
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

/**
 * A package the server keeps soft-deleted: its loosely typed flag reads true, 1, "1" or "true", as
 * LandingViewModel reads it.
 */
internal fun isDeletedPackage(pack: SubscriptionPackage): Boolean = when (val flag = pack.isDeleted) {
    is Boolean -> flag
    is Number -> flag.toInt() == 1
    is String -> flag == "1" || flag == "true"
    else -> false
}
