/*
 * A subscription plan with price, discount, tax rate and display flags, parsed from JSON in either
 * key style.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * Features, popular and deleted are typed Any?, so Gson keeps whatever JSON type arrives and
 * callers must check it.
 */
data class SubscriptionPackage(
    val id: String?,
    val name: String?,
    @SerializedName(value = "duration_days", alternate = ["durationDays"]) val durationDays: Int?,
    val price: Double?,
    val discount: Double?,
    @SerializedName(value = "tax_rate", alternate = ["taxRate"]) val taxRate: Double?,
    val features: Any?,
    @SerializedName(value = "is_popular", alternate = ["isPopular"]) val isPopular: Any?,
    val badge: String?,
    @SerializedName(value = "is_deleted", alternate = ["isDeleted"]) val isDeleted: Any?,
)
