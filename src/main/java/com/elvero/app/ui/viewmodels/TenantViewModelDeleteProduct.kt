/*
 * Deletes a product through the API, then emits a success toast and reloads the dashboard for the
 * given tenant.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

suspend fun TenantViewModel.deleteProductTask(token: String, productId: String, tenantId: String) {
        try {
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            // The toast and reload run only if this call returns without throwing.
            ApiClient.instance.deleteProduct(productId, authToken)
            _toastEvent.emit("Produk berhasil dihapus!")
            // Reload the dashboard
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menghapus produk: Koneksi gagal.")
        }
    }
