package com.elvero.app.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.TenantPaymentMethod
import kotlinx.coroutines.launch

fun TenantViewModel.addPaymentMethodTask(token: String, method: TenantPaymentMethod, tenantId: String) {
    viewModelScope.launch {
        try {
            val formattedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            var finalMethod = method

            // A path starting with "/" is a local file that has to be uploaded first
            if (!method.qrImageUrl.isNullOrEmpty() && method.qrImageUrl.startsWith("/")) {
                // When the upload returns null, nothing is sent, so no device-local path reaches
                // the server.
                val cloudUrl = uploadLocalQrisImage(tenantId, method.qrImageUrl)
                if (cloudUrl == null) {
                    _toastEvent.emit("Gagal menambah metode pembayaran: Gambar QRIS gagal diunggah.")
                    return@launch
                }
                finalMethod = finalMethod.copy(qrImageUrl = cloudUrl)
            }

            ApiClient.instance.addTenantPaymentMethod(formattedToken, finalMethod)
            // Reached only if the upload and the request did not throw. Any exception skips this
            // toast and the reload.
            _toastEvent.emit("Metode pembayaran ditambahkan!")
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menambah metode pembayaran: Koneksi gagal.")
        }
    }
}
