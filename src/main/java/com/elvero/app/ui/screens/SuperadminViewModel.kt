/*
 * Holds the superadmin screen's state and turns screen actions into network work run in
 * viewModelScope. loadAllData fetches tenants, subscription requests, delivery top-up requests,
 * packages, master payment methods, users and orders one after another. It decodes each JSON
 * element into a model and publishes all of them together in a single new SuperadminUiState. The
 * other public methods each launch one coroutine that hands its arguments either to a do-prefixed
 * helper or to an action object that receives this view model. _uiState and _toastEvent are
 * internal so those helpers and actions can write state and one-shot toast messages, while the
 * screen reads only uiState and toastEvent.
 */
package com.elvero.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.DeliveryTopupRequest
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.Tenant
import com.elvero.app.data.models.TenantPaymentMethod
import com.elvero.app.data.models.UserData
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SuperadminViewModel : ViewModel() {
    /**
     * The state starts with isLoading false, and in this class only loadAllData switches it to
     * true and back.
     */
    internal val _uiState = MutableStateFlow(SuperadminUiState(isLoading = false))
    val uiState: StateFlow<SuperadminUiState> = _uiState

    /**
     * The flow is built with no replay and no extra buffer, so a message emitted while no
     * collector is active is dropped rather than kept for a later subscriber.
     */
    internal val _toastEvent = MutableSharedFlow<String>()
    val toastEvent: SharedFlow<String> = _toastEvent

    private val gson = Gson()

    /**
     * The fetches run in sequence inside one coroutine. If any of the first six calls throws, the
     * remaining fetches are skipped and only the error path below updates the state.
     */
    fun loadAllData(token: String) {
        viewModelScope.launch {
            // copy keeps the lists already on screen visible during the reload and clears any
            // earlier error.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // Callers may pass either a raw or a prefixed token. "abc" becomes "Bearer abc",
                // and "Bearer abc" is left unchanged.
                val authToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
                
                // 1. Fetch Tenants
                val tenantsResp = ApiClient.instance.getAllTenants(authToken)
                val parsedTenants = mutableListOf<Tenant>()
                // The tenants payload may be an array or a single object, and both shapes are
                // collected into the same list. A null payload leaves the list empty.
                tenantsResp.data?.let { data ->
                    if (data.isJsonArray) {
                        data.asJsonArray.forEach { el ->
                            try {
                                // An element that fails to decode is silently skipped, so one
                                // malformed tenant does not hide the others.
                                parsedTenants.add(gson.fromJson(el, Tenant::class.java))
                            } catch (_: Exception) {}
                        }
                    } else if (data.isJsonObject) {
                        try {
                            parsedTenants.add(gson.fromJson(data, Tenant::class.java))
                        } catch (_: Exception) {}
                    }
                }

                // 2. Fetch Subscription Requests
                val subReqsResp = ApiClient.instance.getSubscriptionRequests(null, authToken)
                val parsedSubReqs = mutableListOf<SubscriptionRequest>()
                // Only an array payload is read here. An object or null payload yields an empty
                // list rather than an error.
                if (subReqsResp.data != null && subReqsResp.data.isJsonArray) {
                    subReqsResp.data.asJsonArray.forEach { el ->
                        try {
                            parsedSubReqs.add(gson.fromJson(el, SubscriptionRequest::class.java))
                        } catch (_: Exception) {}
                    }
                }

                // 3. Fetch Delivery Topup Requests
                val topupReqsResp = ApiClient.instance.getDeliveryTopupRequests(null, authToken)
                val parsedTopupReqs = mutableListOf<DeliveryTopupRequest>()
                if (topupReqsResp.data != null && topupReqsResp.data.isJsonArray) {
                    topupReqsResp.data.asJsonArray.forEach { el ->
                        try {
                            parsedTopupReqs.add(gson.fromJson(el, DeliveryTopupRequest::class.java))
                        } catch (_: Exception) {}
                    }
                }

                // 4. Fetch Packages
                val packagesResp = ApiClient.instance.getSubscriptionPackages()
                val parsedPackages = mutableListOf<SubscriptionPackage>()
                // The packages response is accepted either as a bare array or as an object whose
                // "data" field is an array. Any other shape leaves the list empty. This call is
                // the only one made without the auth token.
                if (packagesResp.isJsonArray) {
                    packagesResp.asJsonArray.forEach { el ->
                        try {
                            parsedPackages.add(gson.fromJson(el, SubscriptionPackage::class.java))
                        } catch (_: Exception) {}
                    }
                } else if (packagesResp.isJsonObject) {
                    val obj = packagesResp.asJsonObject
                    if (obj.has("data") && obj.get("data").isJsonArray) {
                        obj.getAsJsonArray("data").forEach { el ->
                            try {
                                parsedPackages.add(gson.fromJson(el, SubscriptionPackage::class.java))
                            } catch (_: Exception) {}
                        }
                    }
                }

                // 5. Fetch Master Payment Methods
                val pmResp = ApiClient.instance.getPaymentMethods(authToken)
                val parsedPms = mutableListOf<TenantPaymentMethod>()
                if (pmResp.data != null && pmResp.data.isJsonArray) {
                    pmResp.data.asJsonArray.forEach { el ->
                        try {
                            parsedPms.add(gson.fromJson(el, TenantPaymentMethod::class.java))
                        } catch (_: Exception) {}
                    }
                }

                // 6. Fetch Users
                val usersResp = ApiClient.instance.getUsers(null, authToken)
                val parsedUsers = mutableListOf<UserData>()
                // Users follow the same array-or-single-object handling as tenants, and elements
                // that fail to decode are skipped.
                usersResp.data?.let { data ->
                    if (data.isJsonArray) {
                        data.asJsonArray.forEach { el ->
                            try {
                                parsedUsers.add(gson.fromJson(el, UserData::class.java))
                            } catch (_: Exception) {}
                        }
                    } else if (data.isJsonObject) {
                        try {
                            parsedUsers.add(gson.fromJson(data, UserData::class.java))
                        } catch (_: Exception) {}
                    }
                }

                // 7. Fetch All Orders
                var parsedOrders: List<com.elvero.app.data.models.Order> = emptyList()
                // The orders fetch has its own try, so if it fails, the other six lists are still
                // published, with allOrders empty.
                try {
                    val ordersResponse = ApiClient.instance.getAllOrders(authToken)
                    // Orders are parsed only when the response reports no error. Otherwise
                    // parsedOrders stays empty.
                    if (ordersResponse.error == null) {
                        val parserGson = Gson()
                        // asJsonArray throws when data is not an array, and the map below has no
                        // per-element catch. Either case lands in the catch below, so one bad
                        // order empties the whole list instead of dropping just that element.
                        val dataArr = ordersResponse.data?.asJsonArray
                        parsedOrders = dataArr?.map { parserGson.fromJson(it, com.elvero.app.data.models.Order::class.java) } ?: emptyList()
                    }
                } catch (_: Exception) {}

                // A fresh state object is built instead of a copy. Any field not named here,
                // errorMessage included, takes its constructor default after a successful load.
                _uiState.value = SuperadminUiState(
                    isLoading = false,
                    tenants = parsedTenants,
                    subscriptionRequests = parsedSubReqs,
                    deliveryTopupRequests = parsedTopupReqs,
                    packages = parsedPackages,
                    masterPaymentMethods = parsedPms,
                    users = parsedUsers,
                    allOrders = parsedOrders
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // copy keeps the previously loaded lists, so a failed refresh leaves the old data
                // on screen alongside the message.
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "Gagal memuat data dari server: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Each action method launches in viewModelScope, so the work is cancelled if the view model is
     * cleared. Nothing here refreshes uiState afterwards.
     */
    fun updateTenantStatus(token: String, tenantId: String, status: String) {
        viewModelScope.launch {
            doUpdateTenantStatus(token, tenantId, status)
        }
    }

    fun extendTenantSubscription(token: String, tenantId: String, additionalDays: Int) {
        viewModelScope.launch {
            // The arguments are forwarded in the order doExtendTenantSubscription takes them, with
            // additionalDays before tenantId.
            doExtendTenantSubscription(token, additionalDays, tenantId)
        }
    }

    fun updateTenantFeatures(token: String, tenantId: String, usePaymentGateway: Boolean) {
        viewModelScope.launch {
            doUpdateTenantFeatures(token, tenantId, usePaymentGateway)
        }
    }

    fun registerTenantDirect(token: String, name: String, slug: String, owner: String, status: String, useGateway: Boolean, days: Int, usernameInput: String, passwordInput: String) {
        viewModelScope.launch {
            doRegisterTenantDirect(days, name, owner, usernameInput, passwordInput, status, useGateway, token)
        }
    }

    fun registerUserDirect(token: String, username: String, passwordInput: String, role: String, name: String, tenantId: String?) {
        viewModelScope.launch {
            doRegisterUserDirect(username, passwordInput, role, name, tenantId, token)
        }
    }

    fun updateUserDirect(token: String, userId: String, updates: Map<String, Any?>) {
        viewModelScope.launch {
            // Entries with null values are dropped before sending. For example, {"name" to "A",
            // "role" to null} becomes {"name" to "A"}, so a null here cannot be used to clear a
            // field.
            doUpdateUserDirect(token, userId, updates.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
        }
    }

    fun deleteUserDirect(token: String, userId: String) {
        viewModelScope.launch {
            doDeleteUserDirect(token, userId)
        }
    }

    fun approveSubscriptionRequest(token: String, request: SubscriptionRequest) {
        viewModelScope.launch {
            // The action object receives this view model, which gives it access to the internal
            // _uiState and _toastEvent.
            ApproveSubscriptionRequestAction(token, request, this@SuperadminViewModel).run()
        }
    }

    fun rejectSubscriptionRequest(token: String, requestId: String) {
        viewModelScope.launch {
            doRejectSubscriptionRequest(token, requestId)
        }
    }

    fun approveDeliveryTopupRequest(token: String, request: DeliveryTopupRequest) {
        viewModelScope.launch {
            // Top-up approval follows the same action-object pattern as subscription approval.
            ApproveDeliveryTopupRequestAction(token, request, this@SuperadminViewModel).run()
        }
    }

    fun rejectDeliveryTopupRequest(token: String, requestId: String) {
        viewModelScope.launch {
            doRejectDeliveryTopupRequest(token, requestId)
        }
    }

    fun addManualDeliveryTransaction(token: String, tenantId: String, amount: Double, description: String) {
        viewModelScope.launch {
            // Manual delivery transactions also run through an action object that is handed this
            // view model.
            AddManualDeliveryTransactionAction(token, tenantId, amount, description, this@SuperadminViewModel).run()
        }
    }

    fun saveSubscriptionPackage(token: String, id: String?, name: String, days: Int, price: Double, desc: String) {
        viewModelScope.launch {
            // The id is nullable and is passed last, after the package fields.
            doSaveSubscriptionPackage(token, name, days, price, desc, id)
        }
    }

    fun deleteSubscriptionPackage(token: String, id: String) {
        viewModelScope.launch {
            doDeleteSubscriptionPackage(token, id)
        }
    }

    fun seedDefaultPackages(token: String) {
        viewModelScope.launch {
            // Only the token is passed. The package definitions are not provided by this view
            // model.
            doSeedDefaultPackages(token)
        }
    }

    fun saveMasterPaymentMethod(token: String, id: String?, name: String, type: String, details: String) {
        viewModelScope.launch {
            // As with packages, the nullable id is forwarded last, after name, type and details.
            doSaveMasterPaymentMethod(token, name, type, details, id)
        }
    }

    fun deleteMasterPaymentMethod(token: String, id: String) {
        viewModelScope.launch {
            doDeleteMasterPaymentMethod(token, id)
        }
    }

}
