/*
 * Checks that the server is reachable by fetching subscription packages, and reports the outcome
 * through two shared Compose states.
 */
package com.elvero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.elvero.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun testConnection(testing: MutableState<Boolean>, testStatus: MutableState<String?>) {
    testing.value = true
    testStatus.value = null
    try {
        withContext(Dispatchers.IO) {
            ApiClient.instance.getSubscriptionPackages()
        }
        testStatus.value = "Koneksi Berhasil: Server aktif & merespon."
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception counts as a failure; when it has no localized message, the text falls back
        // to Timeout.
        testStatus.value = "Koneksi Gagal: ${e.localizedMessage ?: "Timeout"}"
    } finally {
        testing.value = false
    }
}
