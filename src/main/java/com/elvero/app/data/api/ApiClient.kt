package com.elvero.app.data.api

import android.content.Context
import com.google.gson.GsonBuilder
import com.elvero.app.data.SessionManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val DEFAULT_BASE_URL = "https://pos.example/Backend_elvero/index.php/api/"

    var appContext: Context? = null
        private set
    private var cachedInstance: ApiService? = null
    private var currentUrl: String? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    private fun getBaseUrl(): String {
        // Before initialize runs there is no context, so the fixed default URL is used.
        val ctx = appContext ?: return DEFAULT_BASE_URL
        return SessionManager(ctx).getBaseUrl()
    }

    /** The service for the current base URL, as getInstance() returns it. */
    val instance: ApiService
        @JvmName("instance") get() = getInstance()

    /**
     * The base URL is reread on every call, so a URL changed in SessionManager takes effect on the
     * next call. Fetch the instance each time rather than keeping one.
     */
    fun getInstance(): ApiService {
        val url = getBaseUrl()
        val existing = cachedInstance

        // Reuse the cached service unless the base URL has changed
        if (existing != null && currentUrl == url) {
            return existing
        }

        currentUrl = url

        val gson = GsonBuilder()
            .registerTypeAdapter(Boolean::class.java, SafeBooleanAdapter())
            .registerTypeAdapter(Boolean::class.javaPrimitiveType, SafeBooleanAdapter())
            .create()

        // Retrofit rejects a base URL without a trailing "/". Relative paths such as "settings"
        // resolve against it.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        val service = retrofit.create(ApiService::class.java)
        cachedInstance = service
        return service
    }

}

/** The backend's settings rows as setting_key to setting_value; a row whose value is null is left out. */
suspend fun ApiService.getSettingsMap(): Map<String, String> =
    getSettings().asJsonObject.getAsJsonArray("data").mapNotNull { row ->
        val obj = row.asJsonObject
        obj.get("setting_value")?.takeIf { !it.isJsonNull }?.let { obj.get("setting_key").asString to it.asString }
    }.toMap()
