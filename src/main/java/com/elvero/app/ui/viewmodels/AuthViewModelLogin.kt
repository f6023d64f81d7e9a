/*
 * Logs a user in and publishes the result to _loginState as Success or Error. A successful
 * response with a token normally leads to Success, but for tenant users the tenant record is
 * fetched first, and a pending status turns the result into an Error. HTTP errors take their
 * message from the error body's "error" or "message" field. Any other exception yields a
 * connection message.
 */
package com.elvero.app.ui.viewmodels

import com.google.gson.JsonParser
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.LoginRequest
import retrofit2.HttpException

suspend fun AuthViewModel.performLogin(username: String, password: String) {
        try {
            val response = ApiClient.getInstance().login(
                LoginRequest(username, password, "android-app")
            )
            // All three checks must hold, so a success response without a token falls to the error
            // branch.
            if (response.success && response.data != null && response.data.token != null) {
                val loggedUser = response.data
                val tenantId = loggedUser.tenantId

                // Cegat user tenant yang masih pending di sini
                if (loggedUser.role == "tenant" && tenantId != null) {
                    try {
                        // Authorizes with the token just returned by login.
                        val tenantRes = ApiClient.getInstance().getTenant(tenantId, "Bearer ${loggedUser.token}")
                        val tenantData = tenantRes.data
                        
                        if (tenantRes.success && tenantData != null) {
                            // The tenant payload may be an array or an object. For an array only
                            // the first element's status is read, and an empty array gives null.
                            val status = when {
                                tenantData.isJsonArray && tenantData.asJsonArray.size() > 0 -> tenantData.asJsonArray[0].asJsonObject.get("status")?.asString
                                tenantData.isJsonObject -> tenantData.asJsonObject.get("status")?.asString
                                else -> null
                            }
                            
                            // Only the exact value "pending" blocks login. Any other status, a
                            // null status or a failed tenant lookup continues to Success.
                            if (status == "pending") {
                                _loginState.value = LoginState.Error("Akun Anda sedang dalam proses verifikasi oleh Admin. Harap tunggu.")
                                return
                            }
                        }
                    } catch (_: Exception) {
                        // Biarkan berlanjut jika error ambil data tenant
                    }
                }
                _loginState.value = LoginState.Success(loggedUser)
            } else {
                // Prefers the server's error field, then message, then a default text.
                val errMsg = response.error ?: response.message ?: "Username atau password salah."
                _loginState.value = LoginState.Error(errMsg)
            }
        } catch (e: HttpException) {
            val rawBody = e.response()?.errorBody()?.string()
            // Any parse failure, such as a body that is not a JSON object, gives null and so the
            // default message.
            val parsedMsg = try {
                if (!rawBody.isNullOrBlank()) {
                    val obj = JsonParser.parseString(rawBody).asJsonObject
                    if (obj.get("error") != null) {
                        obj.get("error").asString
                    } else if (obj.get("message") != null) {
                        obj.get("message").asString
                    } else null
                } else null
            } catch (_: Exception) {
                null
            }
            _loginState.value = LoginState.Error(parsedMsg ?: "Username atau password salah!")
        } catch (e: Exception) {
            _loginState.value = LoginState.Error("Koneksi gagal. Periksa sinyal internet Anda.")
        }
    }
