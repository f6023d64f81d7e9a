/*
 * Wraps a success flag, a raw JSON payload and an optional error message.
 */
package com.elvero.app.data.models

import com.google.gson.JsonElement

data class TenantDataResponse(
    val success: Boolean,
    val data: JsonElement?,
    val error: String? = null
)
