package com.elvero.app.utils

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.api.getSettingsMap

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String?
)

/**
 * The latest release is published in the backend's settings, the only app-wide configuration
 * the API has: latest_version_code, latest_version_name, update_download_url and
 * update_release_notes rows.
 */
object UpdateChecker {

    /**
     * Null when the check fails or the settings name no release.
     */
    suspend fun checkForUpdate(): UpdateInfo? = try {
        val settings = ApiClient.instance.getSettingsMap()
        val versionCode = settings["latest_version_code"]?.toIntOrNull()
        val downloadUrl = settings["update_download_url"]
        if (versionCode == null || downloadUrl.isNullOrBlank()) null
        else UpdateInfo(versionCode, settings["latest_version_name"] ?: versionCode.toString(), downloadUrl, settings["update_release_notes"])
    } catch (e: Exception) {
        null
    }

    fun getCurrentVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
}
