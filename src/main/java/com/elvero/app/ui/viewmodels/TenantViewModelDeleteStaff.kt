/*
 * Deletes a staff user through the API with a Bearer-prefixed token, toasts the outcome, and
 * reloads the dashboard only on success.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

// ═══ Delete Staff ═══
internal suspend fun TenantViewModel.deleteStaffMember(token: String, userId: String, tenantId: String) {
    try {
        // The prefix is added only when missing, so an already prefixed token is not doubled.
        val cleanToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val resp = ApiClient.instance.deleteUser(userId, cleanToken)
        if (resp.error != null) {
            _toastEvent.emit("Gagal menghapus staf: ${resp.error}")
        } else {
            _toastEvent.emit("Berhasil menghapus staf.")
            loadDashboard(tenantId, token) // Refresh list
        }
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menghapus staf: ${e.localizedMessage}")
    }
}
