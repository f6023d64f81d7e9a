package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

// ─── DELIVERY TRANSACTIONS ─────────────────────────────────────────────────

data class DeliveryTransaction(
    val id: String,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"])
    val tenantId: String,
    val amount: Double,
    val type: String,
    val description: String?,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val createdAt: String?
)
