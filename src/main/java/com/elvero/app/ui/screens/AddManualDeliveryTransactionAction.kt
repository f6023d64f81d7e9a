/*
 * Sends one manual top-up to a tenant's courier deposit balance through the API. It then reports
 * the outcome on the view model's toast stream and, only on success, reloads all superadmin data.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient

/**
 * Adds a manual delivery deposit transaction / top-up for a tenant.
 */
class AddManualDeliveryTransactionAction(
    private val token: String,
    private val tenantId: String,
    private val amount: Double,
    private val description: String,
    private val viewModel: SuperadminViewModel
) {
    suspend fun run() {
        try {
            // Adds the Bearer prefix only when it is missing, so a token that already has it is
            // not prefixed twice.
            val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.addDeliveryTransaction(
                tenantId = tenantId,
                token = bearerToken,
                body = mapOf(
                    "amount" to amount,
                    "description" to description
                )
            )

            viewModel._toastEvent.emit("Berhasil menambah saldo deposit kurir sebesar $amount!")
            viewModel.loadAllData(token)
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel._toastEvent.emit("Gagal melakukan topup manual: ${e.localizedMessage}")
        }
    }
}
