/*
 * A tenant's product category, which Gson fills from JSON keys written in either snake_case or
 * camelCase.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

data class ProductCategory(
    val id: String? = null,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"]) val tenantId: String,
    val name: String,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null
)
