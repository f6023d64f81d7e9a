package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.TenantPaymentMethod

suspend fun TenantViewModel.updatePaymentMethodTask(token: String, method: TenantPaymentMethod, tenantId: String, methodId: String) {
        try {
            val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
            // A local QRIS image path is uploaded first and replaced by the returned URL
            var finalMethod = method
            val currentUrl = method.qrImageUrl
            // Only values starting with "/" count as local paths. Remote URLs and null pass
            // through unchanged.
            if (currentUrl != null && currentUrl.startsWith("/")) {
                val s3Url = uploadLocalQrisImage(tenantId, currentUrl)
                // If the upload yields null, nothing is sent, so no device-local path reaches the
                // server.
                if (s3Url == null) {
                    _toastEvent.emit("Gagal memperbarui metode pembayaran: Gambar QRIS gagal diunggah.")
                    return
                }
                finalMethod = method.copy(qrImageUrl = s3Url)
            }
            // If the upload throws, this call is skipped and the failure toast is shown.
            ApiClient.instance.updateTenantPaymentMethod(methodId, bearer, finalMethod)
            _toastEvent.emit("Metode pembayaran diperbarui!")
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal memperbarui metode pembayaran: Koneksi gagal.")
        }
    }
