/*
 * Gson model of a user record; tenantId and deviceId are read from camelCase or snake_case keys
 * and written as camelCase.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

data class UserData(
    val id: String,
    val username: String,
    val name: String?,
    val role: String,
    @SerializedName(value = "tenantId", alternate = ["tenant_id"]) val tenantId: String?,
    @SerializedName(value = "deviceId", alternate = ["device_id"]) val deviceId: String?,
    val token: String?
)
