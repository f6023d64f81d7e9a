/*
 * Creates or updates an admin payment method depending on whether an id is given, sending the
 * name, type and account details as one request body. Both paths share the token normalization and
 * reload data afterwards; any failure shows a single generic toast.
 */
package com.elvero.app.ui.screens

import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import kotlinx.coroutines.launch

fun SuperadminViewModel.doSaveMasterPaymentMethod(
    token: String,
    name: String,
    type: String,
    details: String,
    id: String?
) {
    viewModelScope.launch {
        try {
            val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            // The details argument is sent under the account_details key.
            val body = mapOf("name" to name, "type" to type, "account_details" to details)
            // No id means a new payment method; otherwise the existing one is updated
            if (id == null) {
                ApiClient.instance.addPaymentMethod(authToken, body)
                _toastEvent.emit("Metode pembayaran admin berhasil ditambahkan!")
            } else {
                ApiClient.instance.updatePaymentMethodEx(id, authToken, body)
                _toastEvent.emit("Metode pembayaran admin diperbarui!")
            }
            loadAllData(token)
        } catch (e: Exception) {
            _toastEvent.emit("Gagal menyimpan metode pembayaran admin.")
        }
    }
}
