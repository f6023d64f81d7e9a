/*
 * Marks a subscription payment request as rejected on the server, then toasts the result and
 * reloads data; any exception yields a generic failure toast.
 */
package com.elvero.app.ui.screens

import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import kotlinx.coroutines.launch

fun SuperadminViewModel.doRejectSubscriptionRequest(token: String, requestId: String) {
    viewModelScope.launch {
        try {
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.updateSubscriptionRequest(requestId, authToken, mapOf("status" to "rejected"))
            _toastEvent.emit("Permintaan pembayaran ditolak.")
            loadAllData(token)
        } catch (e: Exception) {
            // Unlike the courier top-up rejection, the exception message is not shown here.
            _toastEvent.emit("Gagal memproses penolakan.")
        }
    }
}
