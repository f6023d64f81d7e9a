/*
 * Asks the backend to book a courier for an existing order by wrapping the shipping payload with
 * tenant, order and cost. On success it reloads the dashboard; any failure only produces a toast.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient

internal class CreateBiteshipOrderWork(
    private val token: String,
    private val tenantId: String,
    private val orderId: String,
    private val shippingCost: Double,
    private val payload: Map<String, Any>,
    private val viewModel: TenantViewModel
) {
    suspend operator fun invoke() {
        try {
            val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            val request = mapOf(
                "tenant_id" to tenantId,
                "order_id" to orderId,
                "shipping_cost" to shippingCost,
                "biteship_payload" to payload
            )
            // The response is never inspected. Only a thrown exception counts as failure, so any
            // returned reply leads to the success toast and the reload.
            ApiClient.instance.createBiteshipOrder(bearerToken, request)
            viewModel._toastEvent.emit("Kurir berhasil dipanggil!")
            viewModel.loadDashboard(tenantId, token)
        } catch (e: Exception) {
            viewModel._toastEvent.emit("Gagal memanggil kurir: Koneksi gagal.")
        }
    }
}
