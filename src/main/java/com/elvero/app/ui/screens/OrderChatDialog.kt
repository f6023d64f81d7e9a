package com.elvero.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvero.app.data.models.Order
import com.elvero.app.ui.components.ImageSourceButtons
import com.elvero.app.ui.viewmodels.TenantViewModel

/**
 * The chat of one order with its customer. Opening it loads the messages and marks the newest
 * customer message as read, with the same key the dashboard load compares.
 */
@Composable
fun OrderChatDialog(viewModel: TenantViewModel, order: Order, tenantId: String, token: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val chats by viewModel.orderChatsState.collectAsState()
    var text by remember { mutableStateOf("") }
    var imagePath by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(order.id) { viewModel.loadOrderChats(order.id, token) }
    LaunchedEffect(chats) {
        chats.lastOrNull { it.orderId == order.id && it.senderRole == "customer" }?.let { chat ->
            viewModel.markChatAsRead(order.id, chat.id ?: chat.createdAt ?: chat.message ?: "", context)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Chat: ${order.customerName ?: "Pelanggan"}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                    val messages = chats.filter { it.orderId == order.id }
                    if (messages.isEmpty()) Text("Belum ada pesan.")
                    messages.forEach { chat ->
                        Text(if (chat.senderRole == "customer") "Pelanggan" else "Toko", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        if (!chat.message.isNullOrBlank()) Text(chat.message)
                        chat.attachmentUrl?.let { url ->
                            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("Lihat Gambar") }
                        }
                    }
                }
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Tulis pesan") })
                ImageSourceButtons("Gambar") { imagePath = it }
                if (imagePath != null) Text("Gambar terlampir", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.sendOrderChat(order.id, token, text, imagePath, tenantId)
                    text = ""
                    imagePath = null
                },
                enabled = text.isNotBlank() || imagePath != null
            ) { Text("Kirim") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } }
    )
}
