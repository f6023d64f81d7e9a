package com.elvero.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elvero.app.data.SessionManager
import com.elvero.app.data.models.Tenant
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The QR code of the store's link (the server's address and the store's slug), downloaded to
 * Pictures as it is or with the store's logo in its centre.
 */
@Composable
internal fun StoreQrCard(tenant: Tenant?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val link = remember(tenant?.slug) {
        val base = Uri.parse(SessionManager(context).getBaseUrl())
        "${base.scheme}://${base.authority}/${tenant?.slug ?: ""}"
    }
    val preview = remember(link) { storeQrBitmap(link, 400).asImageBitmap() }
    SettingsCard("QR Code Toko") {
        Image(preview, contentDescription = "QR Code Toko", modifier = Modifier.size(180.dp).align(Alignment.CenterHorizontally))
        Text(link, style = MaterialTheme.typography.bodySmall)
        Button(onClick = {
            showQrDirectDownloadStarted(context)
            scope.launch(Dispatchers.Main) { downloadStoreQr(context, link, tenant?.slug, null) }
        }, modifier = Modifier.fillMaxWidth()) { Text("Unduh QR") }
        OutlinedButton(onClick = {
            showQrDirectDownloadStarted(context)
            scope.launch(Dispatchers.Main) { downloadStoreQr(context, link, tenant?.slug, tenant?.logoUrl) }
        }, enabled = tenant?.logoUrl != null, modifier = Modifier.fillMaxWidth()) { Text("Unduh QR + Logo") }
    }
}

/**
 * High error correction, so the code still reads with the logo drawn over its centre.
 */
private fun storeQrBitmap(content: String, size: Int): Bitmap {
    val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 2)
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
}

private suspend fun downloadStoreQr(context: Context, link: String, slug: String?, logoUrl: String?) {
    try {
        val saved = withContext(Dispatchers.IO) {
            val qr = storeQrBitmap(link, 800)
            if (logoUrl != null) {
                val bytes = OkHttpClient().newCall(Request.Builder().url(logoUrl).build()).execute().use { it.body!!.bytes() }
                val logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Logo tidak dapat dibaca")
                val side = qr.width / 4f
                val area = RectF((qr.width - side) / 2, (qr.height - side) / 2, (qr.width + side) / 2, (qr.height + side) / 2)
                val canvas = Canvas(qr)
                canvas.drawRect(RectF(area.left - 8, area.top - 8, area.right + 8, area.bottom + 8), Paint().apply { color = Color.WHITE })
                canvas.drawBitmap(logo, null, area, null)
            }
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            val file = File(dir, "QR_${slug ?: "toko"}_${System.currentTimeMillis()}.png")
            val written = file.outputStream().use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (written) MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
            written
        }
        when {
            !saved -> showQrDownloadFailure(context)
            logoUrl != null -> showQrLogoDownloadSuccess(context)
            else -> showQrDownloadSuccess(context)
        }
    } catch (e: Exception) {
        if (logoUrl != null) showQrLogoDownloadError(context, e) else showQrDownloadError(context, e)
    }
}
