/*
 * Deletes a customer through the API, emits a success toast, then reloads the dashboard; any
 * exception emits a failure toast instead.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

suspend fun TenantViewModel.deleteCustomerTask(token: String, customerId: String, tenantId: String) {
        try {
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.deleteCustomer(customerId, authToken)
            _toastEvent.emit("Pelanggan berhasil dihapus!")
            // Receives the caller's token exactly as given, not the prefixed authToken.
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menghapus pelanggan: Koneksi gagal.")
        }
    }
