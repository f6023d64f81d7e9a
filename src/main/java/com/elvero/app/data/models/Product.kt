/*
 * Models a catalog product as Gson reads and writes it. Each annotated field accepts snake_case or
 * camelCase keys and is written out under its snake_case name.
 */
package com.elvero.app.data.models

import com.google.gson.annotations.SerializedName

/**
 * Availability is split over two flags: in the constructor, the nullable isAvailable defaults to
 * true and isSoldOut defaults to false. The capitalPrice, discount and stock fields are nullable,
 * so a JSON null leaves them unset.
 */
data class Product(
    val id: String? = null,
    @SerializedName(value = "tenant_id", alternate = ["tenantId"]) val tenantId: String? = null,
    @SerializedName(value = "category_id", alternate = ["categoryId"]) val categoryId: String? = null,
    val name: String,
    val price: Double,
    @SerializedName(value = "capital_price", alternate = ["capitalPrice"]) val capitalPrice: Double? = null,
    val discount: Double? = null,
    val stock: Int? = null,
    @SerializedName(value = "is_popular", alternate = ["isPopular"]) val isPopular: Boolean = false,
    @SerializedName(value = "image_url", alternate = ["imageUrl"]) val imageUrl: String? = null,
    val description: String? = null,
    @SerializedName(value = "is_available", alternate = ["isAvailable"]) val isAvailable: Boolean? = true,
    @SerializedName(value = "is_sold_out", alternate = ["isSoldOut"]) val isSoldOut: Boolean = false,
    @SerializedName(value = "created_at", alternate = ["createdAt"]) val createdAt: String? = null
)
