/*
 * Approves a pending courier deposit top-up in two API calls in sequence: first the request's
 * status is set to approved, then a deposit transaction is added for the request's tenant and
 * amount. The outcome is reported on the view model's toast stream, and only success triggers a
 * full data reload.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.DeliveryTopupRequest

/**
 * Approves a delivery topup request, updates status, and adds deposit value.
 */
class ApproveDeliveryTopupRequestAction(
    private val token: String,
    private val request: DeliveryTopupRequest,
    private val viewModel: SuperadminViewModel
) {
    suspend fun run() {
        try {
            val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            ApiClient.instance.updateDeliveryTopupStatus(
                id = request.id ?: "",
                token = bearerToken,
                updates = mapOf("status" to "approved")
            )

            // Runs only if the status update did not throw. The amount comes from the request
            // itself, and the description is fixed.
            ApiClient.instance.addDeliveryTransaction(
                tenantId = request.tenantId,
                token = bearerToken,
                body = mapOf(
                    "amount" to request.amount,
                    "description" to "Topup deposit approved by Superadmin"
                )
            )

            viewModel._toastEvent.emit("Topup deposit kurir senilai ${request.amount} berhasil disetujui!")
            viewModel.loadAllData(token)
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel._toastEvent.emit("Gagal menyetujui topup deposit kurir: ${e.localizedMessage}")
        }
    }
}
