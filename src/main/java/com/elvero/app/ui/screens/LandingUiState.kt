/*
 * Models the landing screen as loading, loaded with subscription packages and extras, or failed.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.PaymentMethod
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SupportContact

sealed class LandingUiState {
    object Loading : LandingUiState()
    /**
     * Only packages is required; the WhatsApp number defaults to null and the lists to empty.
     */
    data class Success(
        val packages: List<SubscriptionPackage>,
        val whatsappNumber: String? = null,
        val supports: List<SupportContact> = emptyList(),
        val paymentMethods: List<PaymentMethod> = emptyList()
    ) : LandingUiState()
    data class Error(val message: String) : LandingUiState()
}
