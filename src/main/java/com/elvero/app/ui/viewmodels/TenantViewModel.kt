package com.elvero.app.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.Product
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class TenantViewModel : ViewModel() {
    /**
     * With no replay or buffer, a toast emitted while nothing collects is dropped.
     */
    private val _toastEvent = MutableSharedFlow<String>()

    fun updateProduct(token: String, product: Product, tenantId: String) {
        viewModelScope.launch {
            try {
                // The prefix is added only when missing, so an already prefixed token is not
                // doubled.
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

                var finalProduct = product
                val localImgUrl = product.imageUrl
                // A local file path is uploaded first and replaced by the returned URL
                if (localImgUrl != null && localImgUrl.startsWith("/")) {
                    val cloudUrl = uploadLocalProductImage(tenantId, localImgUrl)
                    // If the upload yields null, the local path is kept and sent as is.
                    if (cloudUrl != null) {
                        finalProduct = product.copy(imageUrl = cloudUrl)
                    }
                }

                // Without an id, nothing is sent and no toast is shown, though the image upload
                // above has already run.
                val productId = product.id ?: return@launch
                ApiClient.instance.updateProduct(productId, bearerToken, finalProduct)
                _toastEvent.emit("Produk berhasil diperbarui!")
                // The dashboard reload gets the caller's token, not the prefixed one.
                loadDashboard(tenantId, token)
            } catch (e: Exception) {
                // Any failure, including the upload, shows the same connection message.
                _toastEvent.emit("Gagal memperbarui produk: Koneksi gagal.")
            }
        }
    }

    fun updateStaff(token: String, userId: String, updates: Map<String, Any>, tenantId: String) {
        viewModelScope.launch {
            try {
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
                val response = ApiClient.instance.updateUser(userId, bearerToken, updates)
                // Success needs a null error field, not only a completed call.
                if (response.error != null) {
                    _toastEvent.emit("Gagal memperbarui staf: ${response.error}")
                } else {
                    _toastEvent.emit("Berhasil memperbarui staf.")
                    loadDashboard(tenantId, token)
                }
            } catch (e: Exception) {
                _toastEvent.emit("Gagal memperbarui staf: ${e.localizedMessage}")
            }
        }
    }

    fun updateTenant(token: String, updates: Map<String, Any>, tenantId: String) {
        viewModelScope.launch {
            try {
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

                // A copy is made, so the caller's map is left unchanged.
                val mutableUpdates = updates.toMutableMap()
                val localLogoPath = updates["logo_url"] as? String
                // A local file path is uploaded first and replaced by the returned URL
                if (localLogoPath != null && localLogoPath.startsWith("/")) {
                    val cloudUrl = uploadLocalTenantLogo(tenantId, localLogoPath)
                    if (cloudUrl != null) {
                        mutableUpdates["logo_url"] = cloudUrl
                    }
                }

                // Booleans are sent as 1/0
                val formattedUpdates = mutableUpdates.mapValues { (_, value) ->
                    if (value is Boolean) if (value) 1 else 0 else value
                }

                ApiClient.instance.updateTenant(tenantId, bearerToken, formattedUpdates)
                _toastEvent.emit("Profil berhasil diperbarui!")
                loadDashboard(tenantId, token)
            } catch (e: Exception) {
                _toastEvent.emit("Gagal memperbarui profil: Koneksi gagal.")
            }
        }
    }
}
