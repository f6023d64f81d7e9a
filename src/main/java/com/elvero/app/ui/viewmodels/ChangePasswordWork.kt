/*
 * Sends one user's new password to the API as a single suspend call. It reports the result twice:
 * as a toast on the view model and as a Boolean to the caller's callback.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

internal class ChangePasswordWork(
    private val token: String,
    private val userId: String,
    private val newPassword: String,
    private val viewModel: TenantViewModel,
    private val onComplete: (Boolean) -> Unit
) {
    suspend operator fun invoke() {
        try {
            // Adds the prefix only when it is missing, so "abc" becomes "Bearer abc" and an
            // already prefixed token is not doubled.
            val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            val response = ApiClient.instance.updateUser(
                userId,
                bearerToken,
                mapOf("password" to newPassword)
            )
            if (response.error == null) {
                viewModel._toastEvent.emit("Berhasil mengubah password.")
                onComplete(true)
            } else {
                viewModel._toastEvent.emit("Gagal mengubah password: ${response.error}")
                onComplete(false)
            }
        } catch (e: Exception) {
            viewModel._toastEvent.emit("Gagal mengubah password: ${e.localizedMessage}")
            onComplete(false)
        }
    }
}
