/*
 * Moves a tenant's subscription end date forward by a number of days, starting from whichever is
 * later of now and the current end date. It sends the new date to the API, then shows a toast and
 * calls loadAllData.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

suspend fun SuperadminViewModel.doExtendTenantSubscription(token: String, additionalDays: Int, tenantId: String) {
    try {
        val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val currentState = _uiState.value
        // An unknown tenant id returns silently, with no toast and no API call.
        val tenant = currentState.tenants.firstOrNull { it.id == tenantId } ?: return
        
        // One pattern both parses the stored date and formats the new one, using the device's
        // default locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val now = Date()
        var currentEndDate: Date = now
        
        if (!tenant.subscriptionEndsAt.isNullOrBlank()) {
            try {
                val parsedDate = sdf.parse(tenant.subscriptionEndsAt)
                // If the end date has already passed, the count restarts from now, so 30 days
                // gives now plus 30.
                if (parsedDate != null && parsedDate.after(now)) {
                    currentEndDate = parsedDate
                }
            } catch (e: Exception) {
                // Unparseable date: extend from now
            }
        }
        
        val calendar = Calendar.getInstance()
        calendar.time = currentEndDate
        // A negative additionalDays moves the date backward.
        calendar.add(Calendar.DAY_OF_YEAR, additionalDays)
        
        val newEndDateStr = sdf.format(calendar.time)
        ApiClient.instance.updateTenant(
            tenantId,
            bearerToken,
            mapOf("subscription_ends_at" to newEndDateStr)
        )
        _toastEvent.emit("Masa aktif toko berhasil diperpanjang ${additionalDays} hari!")
        loadAllData(token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal memperpanjang masa aktif toko.")
    }
}
