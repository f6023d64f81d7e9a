/*
 * Holds one chat message tied to an order, which Gson reads from and writes to JSON. Every field
 * is optional.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * Each annotated field accepts either its snake_case or camelCase key when read. Gson writes the
 * field under the snake_case name.
 */
data class OrderChat(
    val id: String? = null,
    @SerializedName(value = "order_id", alternate = ["orderId"]) val orderId: String? = null,
    @SerializedName(value = "sender_role", alternate = ["senderRole"]) val senderRole: String? = null,
    val message: String? = null,
    @SerializedName(value = "attachment_url", alternate = ["attachmentUrl"]) val attachmentUrl: String? = null,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null
)
