/*
 * Registers a new staff user through registerUser, which is called without any token. It then
 * emits a success toast and reloads the dashboard, or a failure toast showing the server's error
 * text or the exception message.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.UserRegistrationRequest

/**
 * TenantViewModelAddStaff.kt
 * Pendaftaran staf baru untuk tenant.
 */

suspend fun TenantViewModel.addStaffTask(token: String, request: UserRegistrationRequest, tenantId: String) {
    try {
        val bearerToken = if (!token.startsWith("Bearer ")) "Bearer $token" else token
        val response = ApiClient.instance.registerUser(request)
        
        if (response.success) {
            _toastEvent.emit("Berhasil menambah staf.")
            loadDashboard(tenantId, token)
        } else {
            // When error is null, the message field is shown instead.
            val err = response.error ?: response.message
            _toastEvent.emit("Gagal menambah staf: $err")
        }
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menambah staf: ${e.localizedMessage}")
    }
}
