/*
 * Login states: Idle, Loading, Success carrying user data, or Error carrying a message.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.models.UserData

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val userData: UserData) : LoginState()
    data class Error(val message: String) : LoginState()
}
