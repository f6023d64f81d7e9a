/*
 * Describes one tenant as Gson decodes it from JSON, covering identity and contact details,
 * delivery pricing and toggles, payment gateway settings, subscription end time and shipping
 * origin. Each annotated field reads its snake_case key or its camelCase alternate, so JSON in
 * either naming style fills the same property. The class holds data only and has no methods of its
 * own.
 */
package com.elvero.app.data.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Only id, name and owner have no default. Every other field falls back to null, 0.0 or false, so
 * a key missing from the JSON leaves that feature off or that amount at zero. lat and lng are
 * numbers, while originLatitude and originLongitude are kept as strings. biteshipCouriers stays an
 * untyped JsonElement tree that callers must interpret themselves.
 */
data class Tenant(
    val id: String,
    val uuid: String? = null,
    val name: String,
    val owner: String,
    val username: String? = null,
    val slug: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerializedName(value = "logo_url", alternate = ["logoUrl"])
    val logoUrl: String? = null,
    val status: String? = null,
    @SerializedName(value = "delivery_balance", alternate = ["deliveryBalance"])
    val deliveryBalance: Double = 0.0,
    @SerializedName(value = "allow_delivery", alternate = ["allowDelivery"])
    val allowDelivery: Boolean = false,
    @SerializedName(value = "allow_cod", alternate = ["allowCod"])
    val allowCod: Boolean = false,
    @SerializedName(value = "allow_kasbon", alternate = ["allowKasbon"])
    val allowKasbon: Boolean = false,
    @SerializedName(value = "use_queue_system", alternate = ["useQueueSystem"])
    val useQueueSystem: Boolean = false,
    @SerializedName(value = "use_payment_gateway", alternate = ["usePaymentGateway"])
    val usePaymentGateway: Boolean = false,
    @SerializedName(value = "payment_gateway_type", alternate = ["paymentGatewayType"])
    val paymentGatewayType: String? = null,
    @SerializedName(value = "payment_gateway_token", alternate = ["paymentGatewayToken"])
    val paymentGatewayToken: String? = null,
    @SerializedName(value = "delivery_fee_per_km", alternate = ["deliveryFeePerKm"])
    val deliveryFeePerKm: Double = 0.0,
    @SerializedName(value = "delivery_min_order", alternate = ["deliveryMinOrder"])
    val deliveryMinOrder: Double = 0.0,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerializedName(value = "subscription_ends_at", alternate = ["subscriptionEndsAt"])
    val subscriptionEndsAt: String? = null,
    @SerializedName(value = "biteship_enabled", alternate = ["biteshipEnabled"])
    val biteshipEnabled: Boolean = false,
    @SerializedName(value = "biteship_couriers", alternate = ["biteshipCouriers"])
    val biteshipCouriers: JsonElement? = null,
    @SerializedName(value = "origin_latitude", alternate = ["originLatitude"])
    val originLatitude: String? = null,
    @SerializedName(value = "origin_longitude", alternate = ["originLongitude"])
    val originLongitude: String? = null,
    @SerializedName(value = "origin_address", alternate = ["originAddress"])
    val originAddress: String? = null
)
