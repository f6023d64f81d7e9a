/*
 * A tenant's request to buy a package, carrying the amount, payment method, proof or gateway URL
 * and status, which Gson maps from either key style.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * Defaults such as the pending status apply only when the request is built in Kotlin; when a key
 * is absent, Gson skips them.
 */
data class SubscriptionRequest(
    val id: String? = null,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"]) val tenantId: String,
    @SerializedName(value = "package_id", alternate = ["packageId"]) val packageId: String,
    @SerializedName(value = "payment_method_id", alternate = ["paymentMethodId"]) val paymentMethodId: String? = null,
    val amount: Double,
    @SerializedName(value = "payment_proof_url", alternate = ["paymentProofUrl"]) val paymentProofUrl: String? = null,
    val status: String? = "pending",
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null,
    @SerializedName(value = "payment_gateway_url", alternate = ["paymentGatewayUrl"]) val paymentGatewayUrl: String? = null
)
