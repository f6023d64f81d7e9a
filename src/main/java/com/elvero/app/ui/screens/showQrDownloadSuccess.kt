/*
 * Shows a long toast confirming the QR code was saved to the device's Pictures gallery.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showQrDownloadSuccess(context: Context) {
    Toast.makeText(
        context,
        "QR Code berhasil diunduh ke Galeri Foto / Pictures!",
        Toast.LENGTH_LONG
    ).show()
}
