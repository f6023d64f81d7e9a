/*
 * Adds one user with a random id through ApiClient, reports the result as a toast, and reloads
 * data with the token.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.UserRegistrationRequest

internal suspend fun SuperadminViewModel.doRegisterUserDirect(
    username: String,
    passwordInput: String,
    role: String,
    name: String,
    tenantId: String?,
    token: String
) {
    try {
        // A null tenantId is sent as an empty string.
        val response = ApiClient.getInstance().registerUser(UserRegistrationRequest(java.util.UUID.randomUUID().toString(), username, passwordInput, role, name, tenantId ?: "", "android-app"))
        if (response.success) {
            _toastEvent.emit("User baru $username berhasil ditambahkan!")
        } else {
            _toastEvent.emit("Gagal menambahkan user: ${response.message}")
        }
        // The reload also follows a failed registration. An exception skips it and shows only a
        // generic toast.
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Terjadi kesalahan sistem saat menambahkan user.")
    }
}
