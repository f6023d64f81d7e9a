/*
 * Deletes a user by id through the API, then shows a success toast and calls loadAllData;
 * exceptions show a failure toast.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

suspend fun SuperadminViewModel.doDeleteUserDirect(token: String, userId: String) {
    try {
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        ApiClient.instance.deleteUser(userId, bearerToken)
        // Reached only if deleteUser returns without throwing.
        _toastEvent.emit("User berhasil dihapus!")
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menghapus user.")
    }
}
