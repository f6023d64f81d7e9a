/*
 * Deletes a payment method by id through the API, then shows a success toast and calls
 * loadAllData.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

suspend fun SuperadminViewModel.doDeleteMasterPaymentMethod(token: String, id: String) {
    try {
        // Adds the Bearer prefix only when it is absent, so an already-prefixed token is sent
        // unchanged.
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        ApiClient.instance.deletePaymentMethodEx(id, bearerToken)
        _toastEvent.emit("Metode pembayaran admin dihapus!")
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menghapus metode pembayaran admin.")
    }
}
