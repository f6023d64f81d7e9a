package com.elvero.app.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import com.elvero.app.data.SessionManager
import com.elvero.app.data.models.Order
import com.elvero.app.ui.screens.formatRupiah
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prints an order's receipt to the Bluetooth printer whose address SessionManager keeps.
 */
object ReceiptPrinter {
    /** The serial port profile that receipt printers answer on. */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** ESC @: resets the printer before the text. */
    private val ESC_POS_INIT = byteArrayOf(0x1B, 0x40)

    fun receiptText(storeName: String, order: Order): String = buildString {
        append(storeName).append("\n")
        order.createdAt?.let { append(it).append("\n") }
        order.customerName?.takeIf { it.isNotBlank() }?.let { append("Pelanggan: ").append(it).append("\n") }
        append("--------------------------------\n")
        order.items.orEmpty().forEach { item ->
            append(item.name ?: item.product?.name ?: "").append("\n")
            append("  ${item.qty} x ${formatRupiah(item.price)} = ${formatRupiah(item.price * item.qty)}\n")
        }
        append("--------------------------------\n")
        append("Total: ").append(formatRupiah(order.total)).append("\n")
        append("Pembayaran: ").append(order.paymentMethod ?: "-").append("\n")
        append("Terima kasih\n\n\n")
    }

    /**
     * Connects over RFCOMM and writes the receipt. Returns false when there is no printer address or
     * the printer cannot be reached. The caller must hold BLUETOOTH_CONNECT on API 31 and later.
     */
    @SuppressLint("MissingPermission")
    suspend fun print(context: Context, storeName: String, order: Order): Boolean = withContext(Dispatchers.IO) {
        try {
            val address = SessionManager(context).getPrinterAddress()
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.write(ESC_POS_INIT + receiptText(storeName, order).toByteArray())
                socket.outputStream.flush()
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
