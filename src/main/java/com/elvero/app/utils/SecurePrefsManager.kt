package com.elvero.app.utils

import android.content.Context

/**
 * Whether biometric sign-in is on, and the credentials it signs in with, in the app's private
 * preferences.
 */
class SecurePrefsManager(context: Context) {
    private val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)

    fun isBiometricEnabled(): Boolean = prefs.getBoolean("biometric_enabled", false)

    fun enableBiometric(username: String, password: String) {
        prefs.edit().putBoolean("biometric_enabled", true).putString("username", username).putString("password", password).apply()
    }

    fun disableBiometric() {
        prefs.edit().clear().apply()
    }

    fun getCredentials(): Pair<String?, String?> = prefs.getString("username", null) to prefs.getString("password", null)
}
