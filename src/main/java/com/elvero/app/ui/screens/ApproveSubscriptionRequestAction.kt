/*
 * Approves a subscription request, then pushes the tenant's subscription end date forward by the
 * chosen package's duration. The package and tenant are looked up in the view model's current UI
 * state rather than fetched, so the result depends on what was last loaded. The tenant update also
 * sets the tenant's status to active.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.SubscriptionRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Approves a subscription request, updates request status,
 * and extends the tenant's subscription end date.
 */
class ApproveSubscriptionRequestAction(
    private val token: String,
    private val request: SubscriptionRequest,
    private val viewModel: SuperadminViewModel
) {
    suspend fun run() {
        try {
            val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            
            // Update subscription request to "approved"
            ApiClient.instance.updateSubscriptionRequest(
                request.id ?: "",
                bearerToken,
                mapOf("status" to "approved")
            )
            
            // Extend tenant duration
            val currentState = viewModel._uiState.value
            val selectedPack = currentState.packages.find { it.id == request.packageId }
            // A package id that is not in the loaded list falls back to 30 days.
            val durationDays = selectedPack?.durationDays ?: 30
            
            val targetTenant = currentState.tenants.find { it.id == request.tenantId }
            // If the tenant is not in the loaded state, no extension happens, but the success
            // toast is still shown.
            if (targetTenant != null) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val now = Date()
                var currentEndDate: Date = now
                val endsAt = targetTenant.subscriptionEndsAt
                if (!endsAt.isNullOrBlank()) {
                    try {
                        val parsedDate = sdf.parse(endsAt)
                        // A still-running subscription is extended from its end date, while an
                        // expired, blank or unparseable date restarts from now. Example: with a
                        // 30-day package, a subscription ending in 10 days ends 40 days from now,
                        // and one that ended last week ends 30 days from now.
                        if (parsedDate != null && parsedDate.after(now)) {
                            currentEndDate = parsedDate
                        }
                    } catch (e: Exception) {
                        // Default to now
                    }
                }
                
                // Extend by package days
                val cal = Calendar.getInstance().apply {
                    time = currentEndDate
                    add(Calendar.DAY_OF_YEAR, durationDays)
                }
                val newEndDateStr = sdf.format(cal.time)
                
                // Update tenant via API
                ApiClient.instance.updateTenant(
                    targetTenant.id ?: "",
                    bearerToken,
                    mapOf(
                        "subscription_ends_at" to newEndDateStr,
                        "status" to "active"
                    )
                )
            }
            
            viewModel._toastEvent.emit("Permintaan pembayaran berhasil disetujui!")
            viewModel.loadAllData(token)
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel._toastEvent.emit("Gagal memproses persetujuan.")
        }
    }
}
