/*
 * Deletes a subscription package by id, then shows a success toast and calls loadAllData; any
 * exception shows a failure toast instead.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

suspend fun SuperadminViewModel.doDeleteSubscriptionPackage(token: String, id: String) {
    try {
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        ApiClient.instance.deleteSubscriptionPackage(id, bearerToken)
        _toastEvent.emit("Paket langganan berhasil dihapus!")
        // Passes the caller's token as given, not bearerToken.
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menghapus paket langganan.")
    }
}
