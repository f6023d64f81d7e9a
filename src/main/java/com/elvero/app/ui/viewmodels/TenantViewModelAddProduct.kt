/*
 * Adds a product for a tenant, first swapping an imageUrl that starts with "/" for the URL
 * returned by uploadLocalProductImage, or keeping the original when that returns null. Success
 * emits a toast and reloads the dashboard, and any exception emits one connection-failure toast.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.Product

/**
 * TenantViewModelAddProduct.kt
 * Penambahan produk baru (dengan upload gambar otomatis jika perlu).
 */

suspend fun TenantViewModel.addProductTask(token: String, product: Product, tenantId: String) {
    try {
        // Prefixes "Bearer " only when it is missing, so "abc" becomes "Bearer abc" and an already
        // prefixed token is left as is.
        val bearerToken = if (!token.startsWith("Bearer ")) "Bearer $token" else token
        
        // Cek apakah produk memiliki gambar lokal yang perlu di-upload
        val localImgUrl = product.imageUrl
        val finalProduct = if (localImgUrl != null && localImgUrl.startsWith("/")) {
            val cloudUrl = uploadLocalProductImage(tenantId, localImgUrl)
            if (cloudUrl != null) {
                product.copy(imageUrl = cloudUrl)
            } else {
                product
            }
        } else {
            product
        }
        
        // Uses the Bearer-prefixed token, while loadDashboard below receives the token exactly as
        // it was passed in.
        ApiClient.instance.addProduct(bearerToken, finalProduct)
        _toastEvent.emit("Produk berhasil ditambahkan!")
        loadDashboard(tenantId, token)
    } catch (e: Exception) {
        _toastEvent.emit("Gagal menambahkan produk: Koneksi gagal.")
    }
}
