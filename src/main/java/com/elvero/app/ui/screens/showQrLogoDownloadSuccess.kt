/*
 * Shows a long toast confirming the store QR code with its logo was saved to the Pictures gallery.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showQrLogoDownloadSuccess(context: Context) {
    Toast.makeText(
        context,
        "QR Code Toko beserta Logo berhasil diunduh ke Galeri Foto / Pictures!",
        Toast.LENGTH_LONG
    ).show()
}
