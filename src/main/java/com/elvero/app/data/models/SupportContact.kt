/*
 * A support contact's name and phone number, which Gson maps from snake_case or camelCase keys.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

data class SupportContact(
    val id: String? = null,
    val name: String,
    val phone: String,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null
)
