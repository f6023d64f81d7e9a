/*
 * Adds or updates a subscription package through the API client, then shows a toast and reloads
 * all data with the raw token. Any exception produces one failure toast.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

internal suspend fun SuperadminViewModel.doSaveSubscriptionPackage(token: String, name: String, days: Int, price: Double, desc: String, id: String?) {
    try {
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val body = mapOf("name" to name, "duration_days" to days, "price" to price, "badge" to desc)

        // A null id adds a new package, and any other id, even an empty one, updates that package.
        if (id == null) {
            ApiClient.getInstance().addSubscriptionPackage(bearerToken, body)
            _toastEvent.emit("Paket baru berhasil ditambahkan!")
        } else {
            ApiClient.getInstance().updateSubscriptionPackage(id, bearerToken, body)
            _toastEvent.emit("Paket berhasil diperbarui!")
        }
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menyimpan paket langganan.")
    }
}
