/*
 * Deletes one product category through the API, then reports the outcome as a toast event and
 * reloads the tenant's dashboard.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

suspend fun TenantViewModel.deleteCategoryTask(token: String, id: String, tenantId: String) {
        try {
            // Adds the prefix only when it is missing, e.g. "abc" becomes "Bearer abc".
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.deleteProductCategory(id, authToken)
            _toastEvent.emit("Kategori berhasil dihapus!")
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menghapus kategori: Koneksi gagal.")
        }
    }
