/*
 * Provides ready-made composable lambdas for the capture buttons' close and camera icons, so
 * callers pass them as icon content instead of rebuilding each Icon.
 */
package com.elvero.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared icon contents for the camera capture buttons
object CameraCaptureIcons {
    /**
     * The white tint is fixed here and ignores the theme.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Tutup", tint = Color.White)
    }

    /**
     * onPrimary is read when this is composed, so the tint follows the current theme.
     */
    internal val cameraIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CameraAlt, "Ambil Foto", tint = MaterialTheme.colorScheme.onPrimary)
    }
}
