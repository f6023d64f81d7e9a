/*
 * Adds a product category for a tenant in a viewModelScope coroutine, then shows a success toast
 * and reloads the dashboard; any exception shows one connection-failure toast.
 */
package com.elvero.app.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.ProductCategory
import kotlinx.coroutines.launch

fun TenantViewModel.addCategoryTask(token: String, tenantId: String, name: String) {
    viewModelScope.launch {
        try {
            // Adds "Bearer " only when it is missing, so "abc" becomes "Bearer abc" and "Bearer
            // abc" stays as it is.
            val formattedToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.addProductCategory(
                formattedToken,
                ProductCategory(tenantId = tenantId, name = name)
            )
            _toastEvent.emit("Kategori berhasil ditambahkan!")
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menambah kategori: Koneksi gagal.")
        }
    }
}
