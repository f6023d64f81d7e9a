/*
 * Pushes order field changes to the API, then toasts and refreshes the dashboard; any exception
 * ends in one generic connection-failure toast.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

suspend fun TenantViewModel.updateOrderTask(token: String, orderId: String, updates: Map<String, Any>, tenantId: String) {
        try {
            val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.updateOrder(orderId, bearer, updates)
            _toastEvent.emit("Pesanan berhasil diperbarui!")
            // Runs only after the update and the toast complete without throwing.
            loadDashboard(tenantId, token)
        } catch (e: Exception) { _toastEvent.emit("Gagal memperbarui pesanan: Koneksi gagal.") }
    }
