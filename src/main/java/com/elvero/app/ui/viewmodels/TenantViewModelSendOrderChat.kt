/*
 * Sends a tenant chat message for an order, uploading an image first when one is given, then
 * refreshes that order's chats on success.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.OrderChat

internal suspend fun TenantViewModel.sendOrderChatMessage(
    token: String,
    localImagePath: String?,
    tenantId: String?,
    orderId: String,
    message: String,
) {
    try {
        val cleanToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

        // Upload gambar jika ada lampiran
        var finalAttachmentUrl: String? = null
        // The upload runs only when both the path and the tenant id are non-blank; otherwise the
        // chat carries no attachment.
        if (!localImagePath.isNullOrBlank() && !tenantId.isNullOrBlank()) {
            finalAttachmentUrl = uploadChatImage(tenantId, localImagePath)
        }

        val chat = OrderChat(
            orderId = orderId,
            senderRole = "tenant",
            message = message,
            attachmentUrl = finalAttachmentUrl,
        )
        val resp = ApiClient.instance.sendOrderChat(cleanToken, chat)
        if (resp.error == null) {
            // Passing the already prefixed token works because fetchOrderChats keeps an existing
            // Bearer prefix.
            fetchOrderChats(cleanToken, orderId)
        } else {
            _toastEvent.emit("Gagal mengirim chat: ${resp.error}")
        }
    } catch (e: Exception) {
        // Any thrown exception, upload included, gets this fixed message instead of its own text.
        _toastEvent.emit("Gagal mengirim chat: Koneksi gagal.")
    }
}
