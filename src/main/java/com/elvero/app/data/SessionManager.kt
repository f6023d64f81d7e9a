/*
 * Keeps the signed-in user, app settings and cached offline data in one private SharedPreferences
 * file, and uses Gson to turn structured values into JSON strings. saveUser writes the whole user
 * object and also its token and tenant id under their own keys. That lets getToken and getTenantId
 * read those keys directly, while getUserId has to parse the full object. Getters fall back to a
 * fixed default when a key was never saved, and logout clears only the session keys.
 */
package com.elvero.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.elvero.app.data.models.UserData

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("elvero_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Each putString goes through its own editor and apply, so the three keys are committed
     * separately; getToken and getTenantId read the second and third, not the JSON.
     */
    fun saveUser(user: UserData) {
        val json = gson.toJson(user)
        prefs.edit().putString("user_data", json).apply()
        prefs.edit().putString("auth_token", user.token).apply()
        prefs.edit().putString("tenant_id", user.tenantId).apply()
    }

    /**
     * Returns null when no user was saved, and also when the stored JSON can't be parsed, because
     * any exception from Gson is caught here.
     */
    fun getUser(): UserData? {
        return try {
            val json = prefs.getString("user_data", null) ?: return null
            gson.fromJson(json, UserData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun getTenantId(): String? = prefs.getString("tenant_id", null)

    fun getToken(): String? = prefs.getString("auth_token", null)

    fun getUserId(): String? = getUser()?.id

    /**
     * The TypeToken tells Gson to rebuild a List<String>. When nothing has been saved yet, the
     * four built-in categories are returned instead.
     */
    fun getCustomCategories(): List<String> {
        val json = prefs.getString("custom_categories", null)
        return if (json != null) {
            val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            gson.fromJson(json, type)
        } else listOf("Makanan", "Minuman", "Diskon", "Lainnya")
    }

    fun saveCustomCategories(categories: List<String>) {
        val json = gson.toJson(categories)
        prefs.edit().putString("custom_categories", json).apply()
    }

    fun savePrinterAddress(address: String?) {
        prefs.edit().putString("printer_address", address).apply()
    }

    fun getPrinterAddress(): String? = prefs.getString("printer_address", null)

    fun getBaseUrl(): String = prefs.getString("api_base_url", "https://pos-backend.example/index.php/api/") ?: "https://pos-backend.example/index.php/api/"

    fun saveBaseUrl(url: String) {
        // Ensure it ends with /
        val formattedUrl = if (url.endsWith("/")) url else "$url/"
        prefs.edit().putString("api_base_url", formattedUrl).apply()
    }

    /**
     * Restores the saved JSON object as a string-to-string map, or an empty map if none was ever
     * saved.
     */
    fun getReadChatMessagesMap(): Map<String, String> {
        val json = prefs.getString("read_chat_messages_map", null)
        return if (json != null) {
            val type = object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type
            gson.fromJson(json, type)
        } else emptyMap()
    }

    fun saveReadChatMessagesMap(map: Map<String, String>) {
        prefs.edit().putString("read_chat_messages_map", gson.toJson(map)).apply()
    }

    fun getBiteshipApiKey(): String = prefs.getString("biteship_api_key", "YOUR_BITESHIP_API_KEY") ?: "YOUR_BITESHIP_API_KEY"
    fun saveBiteshipApiKey(key: String) = prefs.edit().putString("biteship_api_key", key).apply()

    /**
     * The markup is kept as a Float, so a Double passed to saveBiteshipMarkup comes back at Float
     * precision; unset means 2000.
     */
    fun getBiteshipMarkup(): Double = prefs.getFloat("biteship_markup", 2000f).toDouble()
    fun saveBiteshipMarkup(markup: Double) = prefs.edit().putFloat("biteship_markup", markup.toFloat()).apply()

    fun getTrialDurationDays(): Int = prefs.getInt("trial_duration_days", 14)
    fun saveTrialDurationDays(days: Int) = prefs.edit().putInt("trial_duration_days", days).apply()

    fun getWhatsappNumber(): String = prefs.getString("whatsapp_number", "620000000000") ?: "620000000000"
    fun saveWhatsappNumber(num: String) = prefs.edit().putString("whatsapp_number", num).apply()

    fun getBiteshipWebhookSecret(): String = prefs.getString("biteship_webhook_secret", "YOUR_WEBHOOK_SECRET") ?: "YOUR_WEBHOOK_SECRET"
    fun saveBiteshipWebhookSecret(secret: String) = prefs.edit().putString("biteship_webhook_secret", secret).apply()

    /**
     * Only the three session keys written by saveUser are removed; categories, settings and
     * offline caches stay for the next login.
     */
    fun logout() {
        prefs.edit().remove("user_data").remove("auth_token").remove("tenant_id").apply()
    }

    /**
     * Stores the caller's JSON string unchanged; parsing it is left to whoever reads it back.
     */
    fun saveOfflineDashboard(json: String) {
        prefs.edit().putString("offline_dashboard", json).apply()
    }

    fun getOfflineDashboard(): String? = prefs.getString("offline_dashboard", null)

    fun saveOfflineOrders(json: String) {
        prefs.edit().putString("offline_orders", json).apply()
    }

    fun getOfflineOrders(): String? = prefs.getString("offline_orders", null)
}
