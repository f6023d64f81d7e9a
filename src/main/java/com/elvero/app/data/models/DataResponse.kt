package com.elvero.app.data.models

import com.google.gson.JsonElement

// Generic wrapper method response API Backend
data class DataResponse<T>(
    val success: Boolean? = null,
    val data: JsonElement?,
    val error: String?
)
