/*
 * Shows a short toast with a fixed QR download failure message and no error details.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showQrDownloadFailure(context: Context) {
    Toast.makeText(
        context,
        "Gagal mengunduh QR Code.",
        Toast.LENGTH_SHORT
    ).show()
}
