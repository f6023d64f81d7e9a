/*
 * Gson-mapped customer record tied to one tenant; it writes snake_case keys and also accepts
 * camelCase keys when reading JSON.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * Only name and tenantId lack defaults, so every constructor call must supply both.
 */
data class Customer(
    val id: String? = null,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"])
    val tenantId: String,
    val status: String? = "active",
    val username: String? = null,
    val password: String? = null,
    val pin: String? = null,
    val address: String? = null,
    @SerializedName(value = "kasbon_limit", alternate = ["kasbonLimit"])
    val kasbonLimit: Double? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val createdAt: String? = null
)
