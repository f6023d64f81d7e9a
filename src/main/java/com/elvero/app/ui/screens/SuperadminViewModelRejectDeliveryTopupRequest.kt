/*
 * Rejects a courier deposit top-up request on the server, emits a success or failure toast, and
 * reloads all data only on success.
 */
package com.elvero.app.ui.screens

import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import kotlinx.coroutines.launch

fun SuperadminViewModel.doRejectDeliveryTopupRequest(token: String, requestId: String) {
    viewModelScope.launch {
        try {
            // Adds the Bearer prefix only when missing, so "abc" becomes "Bearer abc".
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.updateDeliveryTopupStatus(requestId, authToken, mapOf("status" to "rejected"))
            _toastEvent.emit("Topup deposit kurir ditolak.")
            loadAllData(token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menolak topup deposit kurir: ${e.localizedMessage}")
        }
    }
}
