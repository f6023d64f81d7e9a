/*
 * Sets a tenant's status through the API client, puts the new status in a success toast and
 * reloads all data. Any failure shows a fixed message instead.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

internal suspend fun SuperadminViewModel.doUpdateTenantStatus(token: String, tenantId: String, status: String) {
    try {
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        ApiClient.getInstance().updateTenant(tenantId, bearerToken, mapOf("status" to status))
        _toastEvent.emit("Status toko berhasil diperbarui ke $status!")
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal memperbarui status toko.")
    }
}
