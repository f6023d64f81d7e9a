/*
 * Holds one order as exchanged in JSON. Gson maps each multiword field from its snake_case key or,
 * through the alternate name, its camelCase key, so either naming style fills the same property.
 * Most fields are nullable or carry defaults, while id, tenantId, total and status are non-null
 * and have none. A single derived property, isCancelled, combines the soft-delete fields and the
 * status text into one cancellation check.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equals, hashCode and copy cover all constructor properties, so two orders
 * that differ only in a read timestamp such as lastReadAt compare unequal, and copy is the way to
 * change a field. Fields without a SerializedName, such as note, total, type, status, items and
 * source, match JSON keys by their exact names.
 */
data class Order(
    val id: String,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"]) val tenantId: String,
    @SerializedName(value = "customer_name", alternate = ["customerName"]) val customerName: String?,
    @SerializedName(value = "customer_phone", alternate = ["customerPhone"]) val customerPhone: String?,
    val note: String?,
    val total: Double,
    val type: String?,
    val status: String,
    @SerializedName(value = "payment_method", alternate = ["paymentMethod"]) val paymentMethod: String? = null,
    val items: List<OrderItem>?,
    @SerializedName(value = "is_processed", alternate = ["isProcessed"]) val isProcessed: Boolean = false,
    @SerializedName(value = "is_ready", alternate = ["isReady"]) val isReady: Boolean = false,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null,
    @SerializedName(value = "queue_number", alternate = ["queueNumber"]) val queueNumber: String? = null,
    @SerializedName(value = "delivery_option", alternate = ["deliveryOption"]) val deliveryOption: String? = "dine_in",
    @SerializedName(value = "delivery_fee", alternate = ["deliveryFee"]) val deliveryFee: Double = 0.0,
    @SerializedName(value = "delivery_address", alternate = ["deliveryAddress"]) val deliveryAddress: String? = null,
    @SerializedName(value = "is_delivered", alternate = ["isDelivered"]) val isDelivered: Boolean = false,
    @SerializedName(value = "customer_id", alternate = ["customerId"]) val customerId: String? = null,
    @SerializedName(value = "payment_method_name", alternate = ["paymentMethodName"]) val paymentMethodName: String? = null,
    val source: String? = "android_pos",
    @SerializedName(value = "created_by", alternate = ["createdBy"]) val createdBy: String? = null,
    @SerializedName(value = "payment_proof_url", alternate = ["paymentProofUrl"]) val paymentProofUrl: String? = null,
    @SerializedName(value = "is_deleted", alternate = ["isDeleted"]) val isDeleted: Boolean = false,
    @SerializedName(value = "deleted_at", alternate = ["deletedAt"]) val deletedAt: String? = null,
    // Biteship / Shipping
    @SerializedName(value = "biteship_order_id", alternate = ["biteshipOrderId"]) val biteshipOrderId: String? = null,
    @SerializedName(value = "biteship_courier_info", alternate = ["biteshipCourierInfo"]) val biteshipCourierInfo: String? = null,
    // Customer info
    @SerializedName(value = "customer_email", alternate = ["customerEmail"]) val customerEmail: String? = null,
    // Delivery coordinates
    @SerializedName(value = "delivery_lat", alternate = ["deliveryLat"]) val deliveryLat: Double? = null,
    @SerializedName(value = "delivery_lng", alternate = ["deliveryLng"]) val deliveryLng: Double? = null,
    // Kasbon payment status
    @SerializedName(value = "kasbon_payment_status", alternate = ["kasbonPaymentStatus"]) val kasbonPaymentStatus: String? = null,
    // Read status
    @SerializedName(value = "last_read_at", alternate = ["lastReadAt"]) val lastReadAt: String? = null,
    @SerializedName(value = "customer_last_read_at", alternate = ["customerLastReadAt"]) val customerLastReadAt: String? = null,
    // Payment gateway URL
    @SerializedName(value = "payment_gateway_url", alternate = ["paymentGatewayUrl"]) val paymentGatewayUrl: String? = null
) {

    // Has no backing field, so Gson neither reads nor writes it. An order counts as cancelled if
    // any one check holds: isDeleted is true, deletedAt holds non-blank text, or status equals
    // cancelled or dibatalkan ignoring case. For example, status "Dibatalkan" gives true, while
    // isDeleted false, deletedAt "  " and status "paid" give false.
    val isCancelled: Boolean
        get() = isDeleted || !deletedAt.isNullOrBlank() || status.equals("cancelled", ignoreCase = true) || status.equals("dibatalkan", ignoreCase = true)
}
