/*
 * Gson-mapped top-up request that carries a tenant, an amount, and optional payment method, proof
 * and gateway URLs.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * tenantId and amount are required when constructing; status starts as pending, and camelCase keys
 * are honoured only when reading.
 */
data class DeliveryTopupRequest(
    val id: String? = null,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"])
    val tenantId: String,
    @SerializedName(value = "payment_method_id", alternate = ["paymentMethodId"])
    val paymentMethodId: String? = null,
    val amount: Double,
    @SerializedName(value = "payment_proof_url", alternate = ["paymentProofUrl"])
    val paymentProofUrl: String? = null,
    val status: String? = "pending",
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val createdAt: String? = null,
    @SerializedName(value = "payment_gateway_url", alternate = ["paymentGatewayUrl"])
    val paymentGatewayUrl: String? = null
)
