/*
 * Sends a courier balance top-up request for a tenant in a viewModelScope coroutine, first
 * swapping a local payment-proof path for an uploaded URL. The reply's error field then decides
 * between a failure toast and the success path, which includes a dashboard reload.
 */
package com.elvero.app.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.DeliveryTopupRequest
import kotlinx.coroutines.launch

fun TenantViewModel.addCourierTopupRequestTask(token: String, request: DeliveryTopupRequest, tenantId: String) {
    viewModelScope.launch {
        try {
            val formattedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            var finalReq = request

            // A path starting with "/" is a local file that has to be uploaded first
            if (!request.paymentProofUrl.isNullOrEmpty() && request.paymentProofUrl.startsWith("/")) {
                // When this returns null, the request keeps the local path and is still sent.
                val cloudUrl = uploadLocalTenantLogo(tenantId, request.paymentProofUrl)
                if (cloudUrl != null) {
                    finalReq = finalReq.copy(paymentProofUrl = cloudUrl)
                }
            }

            val res = ApiClient.instance.addDeliveryTopupRequest(formattedToken, finalReq)
            if (res.error != null) {
                _toastEvent.emit("Gagal mengirim top-up: ${res.error}")
            } else {
                val data = res.data
                // The gateway URL is emitted only when data is a JSON object whose
                // payment_gateway_url key exists and is not JSON null. Otherwise only the toast
                // and the reload follow.
                if (data != null && data.isJsonObject && data.asJsonObject.has("payment_gateway_url") && !data.asJsonObject.get("payment_gateway_url").isJsonNull) {
                    _paymentUrlEvent.emit(data.asJsonObject.get("payment_gateway_url").asString)
                }

                _toastEvent.emit("Permintaan top-up saldo kurir berhasil dikirim.")
                loadDashboard(tenantId, token)
            }
        } catch (e: Exception) {
            _toastEvent.emit("Gagal mengirim top-up: ${e.localizedMessage}")
        }
    }
}
