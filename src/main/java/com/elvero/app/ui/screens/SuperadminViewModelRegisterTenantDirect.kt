/*
 * Registers a tenant and then its owner user through the shared ApiClient, optionally enabling the
 * payment gateway afterwards. Each outcome is emitted as a toast, and data is reloaded with the
 * token unless an exception is thrown.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.TenantRegistrationRequest
import com.elvero.app.data.models.UserRegistrationRequest

// Registers the tenant, then its owner account, and optionally enables the payment gateway.
internal suspend fun SuperadminViewModel.doRegisterTenantDirect(
    days: Int,
    name: String,
    owner: String,
    usernameInput: String,
    passwordInput: String,
    status: String,
    useGateway: Boolean,
    token: String
) {
    try {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        // The subscription end is the current local time plus the given number of days: days = 30
        // gives a timestamp 30 days ahead, and a negative count gives a past date.
        val cal = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, days) }
        val subEnd = sdf.format(cal.time)
        // The tenant id is generated here so the owner user and the gateway update can refer to
        // the same tenant.
        val tenantId = java.util.UUID.randomUUID().toString()

        val response = ApiClient.getInstance().registerTenant(TenantRegistrationRequest(tenantId, java.util.UUID.randomUUID().toString(), name, owner, usernameInput, passwordInput, status, "android-app", subEnd, false))
        if (response.success) {
            val res = ApiClient.getInstance().registerUser(UserRegistrationRequest(java.util.UUID.randomUUID().toString(), usernameInput, passwordInput, "tenant", owner, tenantId, "android-app"))
            if (res.success) {
                if (useGateway) {
                    // The "Bearer " prefix is added only if it is missing. The update's result is
                    // not checked, so the success toast follows either way.
                    ApiClient.getInstance().updateTenant(tenantId, if (token.startsWith("Bearer ")) token else "Bearer $token", mapOf("use_payment_gateway" to true))
                }
                _toastEvent.emit("Toko baru $name berhasil didaftarkan!")
            } else {
                _toastEvent.emit("Toko didaftarkan tetapi pembuatan user gagal: ${res.message}")
            }
        } else {
            _toastEvent.emit("Gagal mendaftarkan toko: ${response.message}")
        }
        // The reload runs after any outcome that is not an exception, including a failed
        // registration.
        loadAllData(token)
    } catch (e: Exception) {
        e.printStackTrace()
        _toastEvent.emit("Terjadi kesalahan sistem saat mendaftarkan toko.")
    }
}
