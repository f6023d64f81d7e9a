package com.elvero.app.ui.viewmodels

/**
 * Represents the UI state for the registration screen.
 */
sealed class RegisterState {
    /** Initial idle state before registration starts. */
    object Idle : RegisterState()

    /** Registration is currently in progress. */
    object Loading : RegisterState()

    /** Registration completed successfully. */
    data class Success(
        val isPaid: Boolean = false,
        val storeName: String = "",
        val ownerName: String = "",
        val packageName: String = "",
        val originalPrice: Double = 0.0,
        val discountPercent: Double = 0.0,
        val price: Double = 0.0,
        val paymentMethodName: String = ""
    ) : RegisterState()

    /** Registration failed with an error message. */
    data class Error(val message: String) : RegisterState()
}
