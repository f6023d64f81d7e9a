/*
 * Login result with a success flag, optional user data, error and message.
 */
package com.elvero.app.data.models

data class LoginResponse(
    val success: Boolean,
    val data: UserData?,
    val error: String?,
    val message: String?
)
