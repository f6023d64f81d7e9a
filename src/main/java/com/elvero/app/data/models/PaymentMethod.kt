/*
 * Describes one way to pay, with optional account text and a QR image link.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * The accountDetails field is filled from any of account_details, details or accountDetails in
 * incoming JSON.
 */
data class PaymentMethod(
    val id: String? = null,
    val name: String,
    val type: String,
    @SerializedName(value = "account_details", alternate = ["details", "accountDetails"]) val accountDetails: String? = null,
    @SerializedName(value = "qr_image_url", alternate = ["qrImageUrl"]) val qrImageUrl: String? = null
)
