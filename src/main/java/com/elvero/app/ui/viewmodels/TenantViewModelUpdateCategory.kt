/*
 * Renames a product category through the API, shows a toast for success or failure, and refreshes
 * dashboard data only when the call succeeds.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.ProductCategory

suspend fun TenantViewModel.updateCategoryTask(token: String, id: String, tenantId: String, name: String) {
        try {
            // Adds the prefix only when it is missing, so "abc" becomes "Bearer abc".
            val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.updateProductCategory(id, bearer, ProductCategory(tenantId = tenantId, name = name))
            _toastEvent.emit("Kategori berhasil diperbarui!")
            loadDashboard(tenantId, token)
        } catch (e: Exception) { _toastEvent.emit("Gagal memperbarui kategori: Koneksi gagal.") }
    }
