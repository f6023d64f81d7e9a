/*
 * Shows a short toast telling the user a direct QR code download has begun.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showQrDirectDownloadStarted(context: Context) {
    Toast.makeText(
        context,
        "Mengunduh QR Code langsung...",
        Toast.LENGTH_SHORT
    ).show()
}
