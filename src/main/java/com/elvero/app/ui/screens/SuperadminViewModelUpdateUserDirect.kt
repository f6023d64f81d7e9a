/*
 * Extension on SuperadminViewModel that sends a user update, shows a toast, and reloads all data
 * only when the update call succeeds.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

/**
 * Langsung panggil updateUser, lalu muat ulang semua data jika berhasil.
 */
suspend fun SuperadminViewModel.doUpdateUserDirect(
    token: String,
    userId: String,
    updates: Map<String, Any>
) {
    try {
        // The prefix is added only when missing, so a token already starting with "Bearer " is not
        // doubled.
        val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
        ApiClient.getInstance().updateUser(userId, bearer, updates)
        _toastEvent.emit("User berhasil diperbarui!")
        loadAllData(token)
    } catch (_: Exception) {
        _toastEvent.emit("Gagal memperbarui user.")
    }
}
