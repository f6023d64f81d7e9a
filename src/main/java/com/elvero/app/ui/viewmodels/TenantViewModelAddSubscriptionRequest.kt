/*
 * Submits a subscription request for a tenant, first swapping a paymentProofUrl that starts with
 * "/" for the uploaded URL when uploadLocalSubscriptionProofImage returns one. A non-null
 * payment_gateway_url in the response data is emitted on _paymentUrlEvent before the success toast
 * and the dashboard reload. Any exception emits one connection-failure toast.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.SubscriptionRequest

/**
 * TenantViewModelAddSubscriptionRequest.kt
 * Pengajuan permintaan langganan (dengan URL payment gateway jika tersedia).
 */

suspend fun TenantViewModel.addSubscriptionRequestTask(
    token: String,
    request: SubscriptionRequest,
    tenantId: String
) {
    try {
        val bearerToken = if (!token.startsWith("Bearer ")) "Bearer $token" else token
        
        // Cek apakah bukti pembayaran lokal perlu di-upload
        val localProofUrl = request.paymentProofUrl
        val finalReq = if (localProofUrl != null && localProofUrl.startsWith("/")) {
            val cloudUrl = uploadLocalSubscriptionProofImage(tenantId, localProofUrl)
            if (cloudUrl != null) {
                request.copy(paymentProofUrl = cloudUrl)
            } else {
                request
            }
        } else {
            request
        }
        
        val response = ApiClient.instance.addSubscriptionRequest(bearerToken, finalReq)
        
        // Cek apakah ada URL Payment Gateway di data response
        val resData = response.data
        // If the data is null or is not a JSON object, the gateway step is skipped and the request
        // still counts as sent.
        if (resData != null && resData.isJsonObject) {
            val resObj = resData.asJsonObject
            if (resObj.has("payment_gateway_url") && !resObj.get("payment_gateway_url").isJsonNull) {
                // A JSON object value here makes asString throw. The catch then shows the failure
                // toast even though the request was already submitted.
                val gatewayUrl = resObj.get("payment_gateway_url").asString
                _paymentUrlEvent.emit(gatewayUrl)
            }
        }
        
        _toastEvent.emit("Permintaan langganan dikirim!")
        loadDashboard(tenantId, token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal mengirim permintaan: Koneksi gagal.")
    }
}
