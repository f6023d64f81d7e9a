/*
 * Gson model of a tenant registration request; only allow_kasbon is renamed, so every other field
 * is serialized under its Kotlin property name.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

data class TenantRegistrationRequest(
    val id: String,
    val uuid: String,
    val name: String,
    val owner: String,
    val username: String,
    val password: String,
    val status: String,
    val deviceId: String?,
    val subscriptionEndsAt: String? = null,
    @SerializedName("allow_kasbon") val allowKasbon: Boolean = false
)
