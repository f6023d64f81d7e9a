/*
 * Gson model of a tenant's payment method: snake_case names are written out, camelCase spellings
 * are also accepted when reading, and details also accepts account_details.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

data class TenantPaymentMethod(
    val id: String? = null,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"]) val tenantId: String? = null,
    val name: String,
    val type: String,
    @SerializedName(value = "details", alternate = ["account_details", "accountDetails"]) val details: String,
    @SerializedName(value = "qr_image_url", alternate = ["qrImageUrl"]) val qrImageUrl: String? = null,
    @SerializedName(value = "is_deleted", alternate = ["isDeleted"]) val isDeleted: Boolean = false
)
