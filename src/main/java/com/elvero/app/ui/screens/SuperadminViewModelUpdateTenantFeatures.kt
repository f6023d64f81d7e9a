/*
 * Switches a tenant's payment gateway flag through the API client, then shows a toast and reloads
 * all data. Any exception produces one failure toast.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

internal suspend fun SuperadminViewModel.doUpdateTenantFeatures(token: String, tenantId: String, usePaymentGateway: Boolean) {
    try {
        // The prefix is added only when it is missing, so "abc" is sent as "Bearer abc".
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        ApiClient.getInstance().updateTenant(tenantId, bearerToken, mapOf("use_payment_gateway" to usePaymentGateway))
        _toastEvent.emit("Fitur pembayaran gateway berhasil diubah!")
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal merubah fitur toko.")
    }
}
