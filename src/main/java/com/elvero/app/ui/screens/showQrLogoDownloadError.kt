/*
 * Shows a long toast for a failed QR-with-logo download with the exception's localized message; a
 * null message prints as null.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showQrLogoDownloadError(context: Context, e: Exception) {
    Toast.makeText(
        context,
        "Gagal mengunduh QR Code dengan Logo: ${e.localizedMessage}",
        Toast.LENGTH_LONG
    ).show()
}
