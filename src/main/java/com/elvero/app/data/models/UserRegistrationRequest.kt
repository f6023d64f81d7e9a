/*
 * Gson model of a user registration request; unlike UserData, it uses plain property names with no
 * Gson renaming.
 */
package com.elvero.app.data.models

data class UserRegistrationRequest(
    val id: String,
    val username: String,
    val password: String,
    val role: String,
    val name: String,
    val tenantId: String,
    val deviceId: String?
)
