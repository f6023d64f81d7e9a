/*
 * Fetches the chats for one order and publishes them to the chat state. When the latest customer
 * message changes, it also emits a new-chat event.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.OrderChat

// ==================== Order Chats ====================
internal suspend fun TenantViewModel.fetchOrderChats(token: String, orderId: String) {
    try {
        val cleanToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
        val resp = ApiClient.instance.getOrderChats(orderId, cleanToken)
        // On an API error or any exception, the previous chat state is left unchanged.
        if (resp.error != null) return
        val list = parseList(resp.data, OrderChat::class.java)
        
        // Cek pesan baru dari Customer
        val lastCustomerMsg = list.lastOrNull { it.senderRole == "customer" }
        if (lastCustomerMsg != null && lastChatIdMap[orderId] != lastCustomerMsg.id) {
            // Kalau ada ID baru dan bukan inisialisasi awal (bukan null)
            if (lastChatIdMap.containsKey(orderId)) {
                _newChatEvent.emit(lastCustomerMsg.message ?: "")
            }
            lastChatIdMap[orderId] = lastCustomerMsg.id ?: ""
        }

        _orderChatsState.value = list
    } catch (e: Exception) {}
}
