/*
 * Login credentials plus a device identifier, serialized under their property names.
 */
package com.elvero.app.data.models

data class LoginRequest(
    val username: String,
    val password: String,
    val deviceId: String
)
