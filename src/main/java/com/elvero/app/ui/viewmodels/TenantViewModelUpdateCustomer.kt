/*
 * Sends a partial customer update as a key-value map, announces the result by toast, and reloads
 * the tenant's dashboard after success.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

suspend fun TenantViewModel.updateCustomerTask(token: String, customerId: String, updates: Map<String, Any>, tenantId: String) {
        try {
            val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.updateCustomer(customerId, bearer, updates)
            _toastEvent.emit("Data pelanggan diperbarui!")
            // Gets the unprefixed token, and any exception thrown above skips this reload.
            loadDashboard(tenantId, token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal memperbarui pelanggan: Koneksi gagal.")
        }
    }
