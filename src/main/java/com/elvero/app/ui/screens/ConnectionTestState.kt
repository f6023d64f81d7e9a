/*
 * Models a connection test as idle, running, succeeded with a message, or failed with an error.
 */
package com.elvero.app.ui.screens

sealed interface ConnectionTestState {
    object Idle : ConnectionTestState
    object Testing : ConnectionTestState
    data class Success(val message: String) : ConnectionTestState
    data class Failure(val error: String) : ConnectionTestState
}
