/*
 * Shows a long toast for a failed QR download with the exception's localized message; a null
 * message prints as null.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showQrDownloadError(context: Context, e: Exception) {
    Toast.makeText(
        context,
        "Terjadi kesalahan: ${e.localizedMessage}",
        Toast.LENGTH_LONG
    ).show()
}
