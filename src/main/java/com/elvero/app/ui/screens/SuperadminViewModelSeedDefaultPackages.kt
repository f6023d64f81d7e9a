/*
 * Sends three fixed default subscription packages in order, then shows a success toast and reloads
 * all data. Any exception stops the loop and shows its message in a toast.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

internal suspend fun SuperadminViewModel.doSeedDefaultPackages(token: String) {
    try {
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val defaults = listOf(
            mapOf("name" to "Paket Bulanan Basic", "duration_days" to 30, "price" to 29000.0, "badge" to "Fitur POS Merchant Lengkap"),
            mapOf("name" to "Paket Triwulan POS", "duration_days" to 90, "price" to 79000.0, "badge" to "Hemat Lebih Ekonomis"),
            mapOf("name" to "Paket Tahunan POS", "duration_days" to 360, "price" to 275000.0, "badge" to "Nilai Terbaik & Hemat 30%")
        )
        // The calls run in sequence, so if the second one fails, the first package stays created
        // and the third is never sent.
        defaults.forEach { data ->
            ApiClient.getInstance().addSubscriptionPackage(bearerToken, data)
        }
        _toastEvent.emit("Berhasil membuat 3 Paket Langganan default otomatis!")
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal men-seed paket default: ${e.localizedMessage}")
    }
}
