/*
 * Result of an image upload: a success flag, plus a nullable url and nullable error text.
 */
package com.elvero.app.data.models

data class UploadImageResponse(
    val success: Boolean,
    val url: String?,
    val error: String?
)
