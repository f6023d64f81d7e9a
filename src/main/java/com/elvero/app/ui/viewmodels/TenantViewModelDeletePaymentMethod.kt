/*
 * Removes a tenant payment method through the API, then refreshes the dashboard, reporting the
 * result as a toast.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

suspend fun TenantViewModel.deletePaymentMethodTask(token: String, methodId: String, tenantId: String) {
        try {
            // The check is case-sensitive and needs the space, so "bearer abc" would become
            // "Bearer bearer abc".
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.deleteTenantPaymentMethod(methodId, authToken)
            _toastEvent.emit("Metode pembayaran dihapus!")
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menghapus metode pembayaran: Koneksi gagal.")
        }
    }
