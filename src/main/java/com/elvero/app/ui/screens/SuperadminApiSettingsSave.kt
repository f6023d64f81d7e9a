/*
 * Saves the superadmin's API and pricing settings, first locally through the session manager and
 * then to the server one key at a time. Values come from Compose state holders. Trial days and
 * markup are parsed to numbers only for local storage, and the server receives the raw text.
 * Gateway type and key go only to the server. Any exception skips the remaining steps and shows an
 * error toast, and the saving flag is cleared in every outcome.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvero.app.data.SessionManager
import com.elvero.app.data.api.ApiClient

suspend fun saveApiSettings(
    token: String,
    sessionManager: SessionManager,
    context: Context,
    settingTrialDays: MutableState<String>,
    settingBiteshipKey: MutableState<String>,
    settingBiteshipWebhook: MutableState<String>,
    settingBiteshipMarkup: MutableState<String>,
    settingWhatsapp: MutableState<String>,
    settingGateway: MutableState<String>,
    settingGatewayKey: MutableState<String>,
    isSavingSettings: MutableState<Boolean>
) {
    try {

        // Adds the prefix only when it is missing, so both "abc" and "Bearer abc" become "Bearer
        // abc".
        val cleanToken = if (!token.startsWith("Bearer ")) "Bearer $token" else token


        sessionManager.saveBiteshipApiKey(settingBiteshipKey.value)
        sessionManager.saveBiteshipWebhookSecret(settingBiteshipWebhook.value)
        // Unparseable markup falls back to 2000.0 locally, so "2k" is stored as 2000.0 while the
        // server still gets "2k".
        sessionManager.saveBiteshipMarkup(settingBiteshipMarkup.value.toDoubleOrNull() ?: 2000.0)
        // Unparseable trial days fall back to 14.
        sessionManager.saveTrialDurationDays(settingTrialDays.value.toIntOrNull() ?: 14)
        sessionManager.saveWhatsappNumber(settingWhatsapp.value)


        // The calls run one after another, so a failure partway leaves earlier keys saved on the
        // server and later ones unsent.
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "biteship_api_key", "setting_value" to settingBiteshipKey.value))
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "biteship_webhook_secret", "setting_value" to settingBiteshipWebhook.value))
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "biteship_markup", "setting_value" to settingBiteshipMarkup.value))
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "trial_duration_days", "setting_value" to settingTrialDays.value))
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "whatsapp_number", "setting_value" to settingWhatsapp.value))
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "payment_gateway_type", "setting_value" to settingGateway.value))
        ApiClient.instance.saveSetting(cleanToken, mapOf("setting_key" to "payment_gateway_api_key", "setting_value" to settingGatewayKey.value))

        Toast.makeText(context, "Pengaturan berhasil disimpan ke Database!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Gagal menyimpan ke Database: " + e.localizedMessage, Toast.LENGTH_LONG).show()
    } finally {
        isSavingSettings.value = false
    }
}
