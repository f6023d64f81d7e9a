/*
 * Keeps a tenant's dashboard in one state flow, and sends one-off messages such as toasts and
 * new-order and new-chat alerts through shared flows that have no replay. loadDashboard is the
 * hub. It first sends orders that were queued while offline, then fetches every dashboard resource
 * in sequence and derives today's totals and the unread-chat set. It saves the result as an
 * offline snapshot, and when the load throws it restores that snapshot instead. Most mutating
 * calls launch a coroutine that calls a task function, and many of those tasks finish by calling
 * loadDashboard again. Cancelled orders are shown from the last fetched list minus ids the user
 * has hidden, and those hidden ids are stored per tenant in shared preferences.
 */
package com.elvero.app.ui.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvero.app.data.SessionManager
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.api.SafeBooleanAdapter
import com.elvero.app.data.models.Customer
import com.elvero.app.data.models.DeliveryTopupRequest
import com.elvero.app.data.models.DeliveryTransaction
import com.elvero.app.data.models.Order
import com.elvero.app.data.models.OrderChat
import com.elvero.app.data.models.Product
import com.elvero.app.data.models.ProductCategory
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.SupportContact
import com.elvero.app.data.models.Tenant
import com.elvero.app.data.models.TenantPaymentMethod
import com.elvero.app.data.models.UserData
import com.elvero.app.data.models.UserRegistrationRequest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class TenantViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as Loading. Several paths set Loading or Error only when the current value is not
     * Success, so once data is on screen a failed refresh keeps the old data visible.
     */
    internal val _dashboardState = MutableStateFlow<DashboardState>(DashboardState.Loading)
    val dashboardState: StateFlow<DashboardState> = _dashboardState

    /**
     * With MutableSharedFlow's default settings there is no replay and no buffer, so a message
     * emitted while nothing is collecting is dropped. The underscored flows are internal, so code
     * in this module that is given this view model can emit into them.
     */
    internal val _toastEvent = MutableSharedFlow<String>()
    val toastEvent = _toastEvent.asSharedFlow()

    internal val _paymentUrlEvent = MutableSharedFlow<String>()
    val paymentUrlEvent = _paymentUrlEvent.asSharedFlow()

    /**
     * Id of the newest active order seen by the previous successful load. It is null before the
     * first load, so the first load never fires newOrderEvent.
     */
    private var lastOrderId: String? = null
    private val _newOrderEvent = MutableSharedFlow<Unit>()
    val newOrderEvent = _newOrderEvent.asSharedFlow()

    internal val _newChatEvent = MutableSharedFlow<String>()
    val newChatEvent = _newChatEvent.asSharedFlow()

    /**
     * Every JSON conversion in this class goes through this instance, including the offline cache
     * and the hidden-id sets in preferences. So the adapter registered for primitive booleans
     * applies to all of them.
     */
    internal val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Boolean::class.javaPrimitiveType, SafeBooleanAdapter())
            .create()

    /**
     * Accepts either an array or a single object; a single object such as {"id":"a"} becomes a
     * one-element list. Primitives and null give an empty list. If any element fails to convert,
     * the whole result is empty, not a partial list.
     */
    internal fun <T> parseList(json: JsonElement?, clazz: Class<T>): List<T> {
        if (json == null || json.isJsonNull) return emptyList()
        return try {
            if (json.isJsonArray) {
                val list = mutableListOf<T>()
                for (element in json.asJsonArray) {
                    list.add(gson.fromJson(element, clazz))
                }
                list
            } else if (json.isJsonObject) {
                listOf(gson.fromJson(json, clazz))
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The counterpart of parseList: an object is converted directly, an array yields its first
     * element, and an empty array, a primitive or a conversion error yields null.
     */
    internal fun <T> parseObject(json: JsonElement?, clazz: Class<T>): T? {
        if (json == null || json.isJsonNull) return null
        return try {
            if (json.isJsonObject) {
                gson.fromJson(json, clazz)
            } else if (json.isJsonArray) {
                val arr = json.asJsonArray
                if (arr.size() > 0) gson.fromJson(arr.get(0), clazz) else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Overwrites the state even when it is Success, unlike the guarded error paths in
     * loadDashboard.
     */
    fun setError(message: String) {
        _dashboardState.value = DashboardState.Error(message)
    }

    /**
     * Resets the state used for new-order and chat tracking. Because chatsInitialized becomes
     * false, the next load records chats silently, and because the read map is empty, every chat
     * counts as unread until syncReadChats runs again. Hidden cancelled ids, the fetched cancelled
     * list and the chat list are left as they are.
     */
    fun clear() {
        _dashboardState.value = DashboardState.Loading
        lastOrderId = null
        lastChatIdMap.clear()
        chatsInitialized = false
        readChatMessagesMap.clear()
    }

    internal val _orderChatsState = MutableStateFlow<List<OrderChat>>(emptyList())
    val orderChatsState: StateFlow<List<OrderChat>> = _orderChatsState

    private val _cancelledOrdersState = MutableStateFlow<List<Order>>(emptyList())
    val cancelledOrdersState: StateFlow<List<Order>> = _cancelledOrdersState

    /**
     * Ids the user has removed from the cancelled history. They are hidden on this device only and
     * saved under a key per tenant.
     */
    private val hiddenCancelledOrderIds: MutableSet<String> = mutableSetOf()
    /**
     * The unfiltered deleted orders from the last dashboard load, plus orders cancelled locally
     * since then. Every cancelled-list filter starts from this list.
     */
    private var lastFetchedDeletedOrders: List<Order> = emptyList()

    /**
     * Makes no network call: it reloads the hidden ids from preferences, replacing the in-memory
     * set, and re-filters the cached deleted orders. Before the first loadDashboard the result is
     * empty. A missing key reads as "[]", and malformed JSON falls back to an empty set.
     */
    fun loadCancelledOrders(tenantId: String, context: Context) {
        val sharedPrefs = context.getSharedPreferences("elvero_prefs", Context.MODE_PRIVATE)
        val key = "hidden_deleted_orders_$tenantId"
        val jsonString = sharedPrefs.getString(key, "[]")
        val savedIds: Set<String> = try {
            val type = object : com.google.gson.reflect.TypeToken<MutableSet<String>>() {}.type
            // Gson returns null for a JSON null literal, so the Elvis operator turns that into an
            // empty set as well.
            gson.fromJson(jsonString, type) ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
        hiddenCancelledOrderIds.clear()
        hiddenCancelledOrderIds.addAll(savedIds)
        
        _cancelledOrdersState.value = lastFetchedDeletedOrders.filter { order ->
            !hiddenCancelledOrderIds.contains(order.id)
        }
    }

    /**
     * Replaces the chat list only when the response has no error. On an error response or an
     * exception the previous list stays unchanged.
     */
    fun loadOrderChats(orderId: String, token: String) {
        viewModelScope.launch {
            try {
                // Normalises the token: "abc" becomes "Bearer abc", and "Bearer abc" is passed
                // through unchanged. The same expression is repeated in every network method here.
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
                val response = ApiClient.instance.getOrderChats(orderId, bearerToken)
                if (response.error == null) {
                    _orderChatsState.value = parseList(response.data, OrderChat::class.java)
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Sends a multipart request with the file in the "image" field and the tenant id and folder
     * name as plain-text parts. It returns the URL only when the response reports success. A
     * missing file, a failed response or any exception gives null.
     */
    internal suspend fun uploadChatImage(tenantId: String, localPath: String): String? {
        try {
            val file = File(localPath)
            if (!file.exists()) return null
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            val part = MultipartBody.Part.createFormData("image", file.name, requestFile)
            val tenantIdBody = RequestBody.create("text/plain".toMediaTypeOrNull(), tenantId)
            val folderBody = RequestBody.create("text/plain".toMediaTypeOrNull(), "chats")
            val response = ApiClient.instance.uploadImage(tenantIdBody, folderBody, part)
            return if (response.success) response.url else null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The launched function takes its arguments in a different order from this method's own
     * parameters.
     */
    fun sendOrderChat(orderId: String, token: String, message: String, localImagePath: String? = null, tenantId: String? = null) {
        viewModelScope.launch {
            sendOrderChatMessage(token, localImagePath, tenantId, orderId, message)
        }
    }

    /**
     * Runs in one coroutine. It sends the queued offline orders, then makes each request one after
     * another, then builds a complete Success state from the responses and caches it. Any
     * exception that is not caught locally sends control to the offline fallback at the end.
     */
    fun loadDashboard(tenantId: String, token: String) {
        viewModelScope.launch {
            // Loading is shown only when there is no data yet, so a refresh keeps the current
            // screen.
            if (_dashboardState.value !is DashboardState.Success) {
                _dashboardState.value = DashboardState.Loading
            }
            try {
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

                // Orders queued while offline are sent first, so this load already lists them.
                val session = SessionManager(getApplication<Application>())
                // Each queued order is posted and its response is not inspected. The queue is
                // reset to "[]" only after every post returns. If a post throws, the queue stays
                // in place and the outer catch merges it into the cached snapshot.
                session.getOfflineOrders()?.let { queued ->
                    gson.fromJson<List<Order>>(queued, OrderListTypeToken().type).forEach { ApiClient.instance.addOrder(bearerToken, it) }
                    session.saveOfflineOrders("[]")
                }
                
                // The requests from here through the packages call are not wrapped, so an
                // exception from any of them goes to the offline fallback. The five wrapped calls
                // below become null instead, and their data ends up as an empty list.
                val prodRes = ApiClient.instance.getProducts(tenantId, bearerToken)
                val catRes = ApiClient.instance.getProductCategories(tenantId, bearerToken)
                val orderRes = ApiClient.instance.getOrders(tenantId, bearerToken, true)
                val custRes = ApiClient.instance.getCustomers(tenantId, bearerToken)
                val tenRes = ApiClient.instance.getTenant(tenantId, bearerToken)
                val pmRes = ApiClient.instance.getTenantPaymentMethods(tenantId, bearerToken)
                val subReqRes = ApiClient.instance.getSubscriptionRequests(tenantId, bearerToken)
                val ppmRes = ApiClient.instance.getPaymentMethods(bearerToken)
                val packagesJson = ApiClient.instance.getSubscriptionPackages()
                val supRes = try { 
                    ApiClient.instance.getSupports(bearerToken) 
                } catch(e: Exception) { 
                    null 
                }

                val chatRes = try { 
                    ApiClient.instance.getAllOrderChats(bearerToken) 
                } catch(e: Exception) { 
                    null 
                }
                
                val userRes = try { 
                    ApiClient.instance.getUsers(tenantId, bearerToken) 
                } catch(e: Exception) { 
                    null 
                }
                val topupRes = try { 
                    ApiClient.instance.getDeliveryTopupRequests(tenantId, bearerToken) 
                } catch(e: Exception) { 
                    null 
                }
                val deliveryTransJson = try {
                    ApiClient.instance.getDeliveryTransactions(tenantId, bearerToken)
                } catch(e: Exception) {
                    null
                }

                // Only the product and order responses decide success. The other responses' data
                // goes straight to parseList, which yields an empty list for null data.
                if (prodRes.error == null && orderRes.error == null) {
                    val products = parseList(prodRes.data, Product::class.java)
                    val categories = parseList(catRes.data, ProductCategory::class.java)
                    
                    val rawOrders = parseList(orderRes.data, Order::class.java)
                    // Orders are sorted by createdAt compared as strings, newest first. In
                    // descending order, orders with a null createdAt sort last.
                    val activeOrders = rawOrders.filter { !it.isDeleted }.sortedByDescending { it.createdAt }
                    val fetchedDeleted = rawOrders.filter { it.isDeleted }.sortedByDescending { it.createdAt }
                    lastFetchedDeletedOrders = fetchedDeleted
                    _cancelledOrdersState.value = fetchedDeleted.filter { !hiddenCancelledOrderIds.contains(it.id) }
                    
                    // An event fires when the newest active id differs from the one recorded last
                    // time, for example "A" before and "B" now. Nothing fires on the first load,
                    // or when there are no active orders.
                    val newestId = activeOrders.firstOrNull()?.id
                    if (lastOrderId != null && newestId != null && newestId != lastOrderId) {
                        _newOrderEvent.emit(Unit)
                    }
                    lastOrderId = newestId
                    
                    // Stays empty when the chat request failed, so that load shows no unread
                    // markers, and chatsInitialized is left unchanged.
                    var customUnreadChats = emptySet<String>()
                    if (chatRes != null && chatRes.error == null) {
                        val allChats = parseList(chatRes.data, OrderChat::class.java)
                        // Only chats that belong to a current active order are considered, so
                        // chats of deleted orders never count as unread or trigger alerts.
                        val chats = allChats.filter { it.orderId != null && activeOrders.any { o -> o.id == it.orderId } }
                        val unread = mutableSetOf<String>()
                        for (chatEntry in chats.groupBy { it.orderId!! }) {
                            val orderId = chatEntry.key
                            val orderChats = chatEntry.value
                            val customerChats = orderChats.filter { sender -> sender.senderRole == "customer" }
                            // The newest customer message is taken as the last one in server
                            // order. Orders that have no customer message are skipped entirely.
                            val newestCustomerChat = customerChats.lastOrNull() ?: continue
                            
                            // A message's identity is its id, or else its createdAt, or else its
                            // text, or else the empty string. markChatAsRead must be given the
                            // same identity for the order to stay read.
                            val currentLastChatMsgId = newestCustomerChat.id ?: newestCustomerChat.createdAt ?: newestCustomerChat.message ?: ""
                            val prevMsgId = lastChatIdMap[orderId]
                            
                            // Notifications only fire after the first load has recorded the known chats
                            if (chatsInitialized && prevMsgId != currentLastChatMsgId) {
                                val targetOrder = activeOrders.find { it.id == orderId }
                                val customerName = targetOrder?.customerName ?: "Pelanggan"
                                _newChatEvent.emit("Pesan dari $customerName: ${newestCustomerChat.message}")
                            }
                            
                            // Recorded after the comparison, so every new identity alerts once and
                            // later loads stay quiet until it changes again.
                            lastChatIdMap[orderId] = currentLastChatMsgId
                            
                            // An order is unread when nothing has been marked read for it, or when
                            // the marked identity differs from the newest one; for example, read
                            // "m5" against newest "m7" is unread.
                            val readMsgId = readChatMessagesMap[orderId]
                            if (readMsgId == null || readMsgId != currentLastChatMsgId) {
                                unread.add(orderId)
                            }
                        }
                        customUnreadChats = unread
                        // Set only after a successful chat fetch, so alerts start from the second
                        // load that fetches chats successfully.
                        chatsInitialized = true
                    }

                    val customers = parseList(custRes.data, Customer::class.java)
                    val methods = parseList(pmRes.data, TenantPaymentMethod::class.java)
                    val subReqs = parseList(subReqRes.data, SubscriptionRequest::class.java)
                    val platformMethods = parseList(ppmRes.data, TenantPaymentMethod::class.java)
                    val supportContacts = supRes?.let { parseList(it.data, SupportContact::class.java) } ?: emptyList()
                    
                    // Expects an object with a "data" array. Any other shape, or a failure while
                    // converting an element, gives an empty package list.
                    val subPackages = try {
                        val dataArray = packagesJson.asJsonObject.getAsJsonArray("data")
                        dataArray.map { gson.fromJson(it, SubscriptionPackage::class.java) }
                    } catch (e: Exception) { emptyList() }
                    
                    // Keeps only users whose role is exactly "staff".
                    val users = userRes?.let { parseList(it.data, UserData::class.java) }?.filter { it.role == "staff" } ?: emptyList()
                    val topups = topupRes?.let { parseList(it.data, DeliveryTopupRequest::class.java) } ?: emptyList()
                    // This response is read as a raw array. Any other shape, including null, gives
                    // an empty list.
                    val deliveryTrans = if (deliveryTransJson?.isJsonArray == true) {
                        deliveryTransJson.asJsonArray.map { gson.fromJson(it, DeliveryTransaction::class.java) }
                    } else emptyList()
                    
                    // Formats today's date as yyyy-MM-dd using the device clock, time zone and
                    // default locale. An order counts as today's when its createdAt string starts
                    // with that text.
                    val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                    val todayOrders = activeOrders.filter { it.createdAt?.startsWith(todayDate) == true }
                    
                    // Revenue and kasbon sum only today's orders with those exact statuses.
                    // newOrdersCount counts every active order not yet processed, whatever its
                    // date.
                    val revenue = todayOrders.filter { it.status == "paid" }.sumOf { it.total }
                    val kasbon = todayOrders.filter { it.status == "kasbon" }.sumOf { it.total }
                    val unprocessed = activeOrders.count { !it.isProcessed }
                    val productsCount = products.size
                    
                    val tenantList = parseList(tenRes.data, Tenant::class.java)
                    // Prefers the tenant whose id matches. If none matches, parseObject falls back
                    // to a single object, or to the first element when the data is an array.
                    val tenant = tenantList.find { it.id == tenantId } ?: parseObject(tenRes.data, Tenant::class.java)

                    _dashboardState.value = DashboardState.Success(
                        revenue = revenue,
                        kasbon = kasbon,
                        newOrdersCount = unprocessed,
                        totalProducts = productsCount,
                        allOrders = activeOrders,
                        allProducts = products,
                        allCustomers = customers,
                        allCategories = categories,
                        allPaymentMethods = methods,
                        allSubscriptionRequests = subReqs,
                        allAdminPaymentMethods = platformMethods,
                        allPackages = subPackages,
                        allSupports = supportContacts,
                        unreadChatOrderIds = customUnreadChats,
                        tenant = tenant,
                        allStaff = users,
                        allCourierTopups = topups,
                        allDeliveryTransactions = deliveryTrans
                    )
                    // Kept for the offline fallback below.
                    session.saveOfflineDashboard(gson.toJson(_dashboardState.value))
                } else {
                    // This is reached when the product or order response reports an error.
                    // Existing data is kept, and Error is shown only when nothing has loaded yet.
                    if (_dashboardState.value !is DashboardState.Success) {
                        _dashboardState.value = DashboardState.Error("Gagal mengambil data dashboard")
                    }
                }
            } catch (e: Exception) {
                // Fall back to the cached dashboard plus locally queued orders
                val sessionManager = SessionManager(getApplication<Application>())
                // The snapshot saved by the last successful load is restored with the queued
                // offline orders placed before its orders, and isOffline is set to true.
                val cachedStr = sessionManager.getOfflineDashboard()
                if (cachedStr != null) {
                    try {
                        val cachedSuccess = gson.fromJson(cachedStr, DashboardState.Success::class.java)
                        val offlineOrdersStr = sessionManager.getOfflineOrders()
                        var mergedOrders = cachedSuccess.allOrders
                        if (offlineOrdersStr != null) {
                            val type = object : TypeToken<List<Order>>() {}.type
                            val offlineOrders: List<Order> = gson.fromJson(offlineOrdersStr, type)
                            mergedOrders = offlineOrders + cachedSuccess.allOrders
                        }
                        // True unless the current state is already an offline Success, so Loading,
                        // Error or an online Success all show the toast once on entering offline
                        // mode. Repeated offline loads stay quiet.
                        val wasOnline = (_dashboardState.value as? DashboardState.Success)?.isOffline != true
                        _dashboardState.value = cachedSuccess.copy(
                            allOrders = mergedOrders,
                            isOffline = true
                        )
                        if (wasOnline) {
                            _toastEvent.emit("Berada dalam Mode Offline. Fitur Kasir tetap berfungsi.")
                        }
                    } catch (parseEx: Exception) {
                        // An unreadable snapshot or queue is treated like having no cache at all.
                        if (_dashboardState.value !is DashboardState.Success) {
                            _dashboardState.value = DashboardState.Error("Koneksi gagal. Periksa sinyal internet Anda.")
                        }
                    }
                } else {
                    if (_dashboardState.value !is DashboardState.Success) {
                        _dashboardState.value = DashboardState.Error("Koneksi gagal. Periksa sinyal internet Anda.")
                    }
                }
            }
        }
    }

    /**
     * Works the same as uploadChatImage but uses the "products" folder. Its result replaces a
     * local image path in updateProductTask.
     */
    internal suspend fun uploadLocalProductImage(tenantId: String, localPath: String): String? {
        try {
            val file = java.io.File(localPath)
            if (!file.exists()) return null
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            val part = MultipartBody.Part.createFormData("image", file.name, requestFile)
            
            val tenantPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), tenantId)
            val folderPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), "products")
            val res = ApiClient.instance.uploadImage(tenantPart, folderPart, part)
            return if (res.success) res.url else null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The public mutators from here on only launch the matching task in viewModelScope. Results
     * and errors reach the UI through toastEvent and the reloaded dashboard.
     */
    fun addProduct(tenantId: String, token: String, product: Product) {
        viewModelScope.launch {
            addProductTask(token, product, tenantId)
        }
    }

    fun updateProduct(tenantId: String, token: String, product: Product) {
        viewModelScope.launch {
            updateProductTask(token, product, tenantId)
        }
    }

    fun deleteProduct(tenantId: String, token: String, productId: String) {
        viewModelScope.launch {
            deleteProductTask(token, productId, tenantId)
        }
    }

    fun updateOrder(tenantId: String, token: String, orderId: String, updates: Map<String, Any>) {
        viewModelScope.launch {
            updateOrderTask(token, orderId, updates, tenantId)
        }
    }

    /**
     * Builds a work object with this view model as a parameter and invokes it inside the launched
     * coroutine.
     */
    fun createBiteshipOrder(tenantId: String, token: String, orderId: String, shippingCost: Double, payload: Map<String, Any>) {
        viewModelScope.launch {
            CreateBiteshipOrderWork(token, tenantId, orderId, shippingCost, payload, this@TenantViewModel)()
        }
    }

    /**
     * The order is looked up in the current Success before the request is sent. The response is
     * not inspected, so any call that does not throw counts as a success. loadDashboard starts its
     * own coroutine, so loadCancelledOrders runs at once on the locally updated list.
     */
    fun deleteOrder(tenantId: String, token: String, orderId: String, context: Context) {
        viewModelScope.launch {
            try {
                val currentSuccess = _dashboardState.value as? DashboardState.Success
                val targetOrder = currentSuccess?.allOrders?.find { it.id == orderId }
                
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
                ApiClient.instance.deleteOrder(orderId, bearerToken)
                
                if (targetOrder != null) {
                    addOrderToCancelledList(tenantId, targetOrder, context)
                }
                
                _toastEvent.emit("Pesanan berhasil dibatalkan!")
                loadDashboard(tenantId, token)
                loadCancelledOrders(tenantId, context)
            } catch (e: Exception) {
                _toastEvent.emit("Gagal membatalkan pesanan: Koneksi gagal.")
            }
        }
    }

    /**
     * Puts the order first in the list, marked as deleted, and drops any earlier entry with the
     * same id so it appears only once. It stays hidden if its id is already in the hidden set.
     */
    private fun addOrderToCancelledList(tenantId: String, order: Order, context: Context) {
        lastFetchedDeletedOrders = listOf(order.copy(isDeleted = true)) + lastFetchedDeletedOrders.filter { it.id != order.id }
        _cancelledOrdersState.value = lastFetchedDeletedOrders.filter { !hiddenCancelledOrderIds.contains(it.id) }
    }

    /**
     * Hides the order on this device only, with no server call. Preferences are written with
     * apply, which writes in the background. The whole hidden set is saved each time, so the key
     * always holds every hidden id for the tenant.
     */
    fun deleteCancelledOrderPermanently(tenantId: String, orderId: String, context: Context) {
        val sharedPrefs = context.getSharedPreferences("elvero_prefs", Context.MODE_PRIVATE)
        hiddenCancelledOrderIds.add(orderId)
        sharedPrefs.edit().putString("hidden_deleted_orders_$tenantId", gson.toJson(hiddenCancelledOrderIds)).apply()
        
        _cancelledOrdersState.value = lastFetchedDeletedOrders.filter { !hiddenCancelledOrderIds.contains(it.id) }
        viewModelScope.launch {
            _toastEvent.emit("Riwayat pesanan dibatalkan berhasil dihapus.")
        }
    }

    /**
     * Hides every deleted order known right now. Orders that are deleted later are not in the set,
     * so they will still appear.
     */
    fun clearAllCancelledOrders(tenantId: String, context: Context) {
        val sharedPrefs = context.getSharedPreferences("elvero_prefs", Context.MODE_PRIVATE)
        val allIds = lastFetchedDeletedOrders.map { it.id }
        hiddenCancelledOrderIds.addAll(allIds)
        sharedPrefs.edit().putString("hidden_deleted_orders_$tenantId", gson.toJson(hiddenCancelledOrderIds)).apply()
        
        _cancelledOrdersState.value = emptyList()
        viewModelScope.launch {
            _toastEvent.emit("Seluruh riwayat pembatalan berhasil dibersihkan.")
        }
    }

    /**
     * Works the same as uploadChatImage but uses the "tenants" folder. updateTenantTask uses it
     * for a local logo path.
     */
    internal suspend fun uploadLocalTenantLogo(tenantId: String, localPath: String): String? {
        try {
            val file = java.io.File(localPath)
            if (!file.exists()) return null
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            val part = MultipartBody.Part.createFormData("image", file.name, requestFile)
            
            val tenantPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), tenantId)
            val folderPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), "tenants")
            val res = ApiClient.instance.uploadImage(tenantPart, folderPart, part)
            return if (res.success) res.url else null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun updateTenant(tenantId: String, token: String, updates: Map<String, Any>) {
        viewModelScope.launch {
            updateTenantTask(token, updates, tenantId)
        }
    }

    /**
     * Works the same as uploadChatImage but uses the "qris" folder.
     */
    internal suspend fun uploadLocalQrisImage(tenantId: String, localPath: String): String? {
        try {
            val file = java.io.File(localPath)
            if (!file.exists()) return null
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            val part = MultipartBody.Part.createFormData("image", file.name, requestFile)
            
            val tenantPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), tenantId)
            val folderPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), "qris")
            val res = ApiClient.instance.uploadImage(tenantPart, folderPart, part)
            return if (res.success) res.url else null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun addPaymentMethod(tenantId: String, token: String, method: TenantPaymentMethod) {
        viewModelScope.launch {
            addPaymentMethodTask(token, method, tenantId)
        }
    }

    fun updatePaymentMethod(tenantId: String, token: String, methodId: String, method: TenantPaymentMethod) {
        viewModelScope.launch {
            updatePaymentMethodTask(token, method, tenantId, methodId)
        }
    }

    fun deletePaymentMethod(tenantId: String, token: String, methodId: String) {
        viewModelScope.launch {
            deletePaymentMethodTask(token, methodId, tenantId)
        }
    }

    fun updateCustomer(tenantId: String, token: String, customerId: String, updates: Map<String, Any>) {
        viewModelScope.launch {
            updateCustomerTask(token, customerId, updates, tenantId)
        }
    }

    fun deleteCustomer(tenantId: String, token: String, customerId: String) {
        viewModelScope.launch {
            deleteCustomerTask(token, customerId, tenantId)
        }
    }

    fun addSubscriptionRequest(tenantId: String, token: String, request: SubscriptionRequest) {
        viewModelScope.launch {
            addSubscriptionRequestTask(token, request, tenantId)
        }
    }

    /**
     * Works the same as uploadChatImage but uses the "subscriptions" folder.
     */
    internal suspend fun uploadLocalSubscriptionProofImage(tenantId: String, localPath: String): String? {
        try {
            val file = java.io.File(localPath)
            if (!file.exists()) return null
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            val part = MultipartBody.Part.createFormData("image", file.name, requestFile)
            
            val tenantPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), tenantId)
            val folderPart = okhttp3.RequestBody.create("text/plain".toMediaTypeOrNull(), "subscriptions")
            val res = ApiClient.instance.uploadImage(tenantPart, folderPart, part)
            return if (res.success) res.url else null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun addCategory(tenantId: String, token: String, name: String) {
        viewModelScope.launch {
            addCategoryTask(token, tenantId, name)
        }
    }

    fun updateCategory(tenantId: String, token: String, id: String, name: String) {
        viewModelScope.launch {
            updateCategoryTask(token, id, tenantId, name)
        }
    }

    fun deleteCategory(tenantId: String, token: String, id: String) {
        viewModelScope.launch {
            deleteCategoryTask(token, id, tenantId)
        }
    }

    /**
     * onSuccess is handed to the work object together with this view model, and the work object is
     * invoked inside the launched coroutine.
     */
    fun createOrder(token: String, order: Order, onSuccess: (Order) -> Unit) {
        viewModelScope.launch {
            CreateOrderWork(token, order, this@TenantViewModel, onSuccess)()
        }
    }

    /**
     * Maps an order id to the identity of its newest customer message seen by the previous chat
     * load. It is compared against on each load to decide whether to alert.
     */
    internal var lastChatIdMap = mutableMapOf<String, String>()
    private var chatsInitialized = false
    /**
     * Maps an order id to the message identity the user has read. It is filled from the session by
     * syncReadChats and by markChatAsRead.
     */
    private val readChatMessagesMap: MutableMap<String, String> = mutableMapOf()

    /**
     * Merges the stored entries into memory and never removes existing ones. It should run before
     * loadDashboard, otherwise that load treats every chat as unread.
     */
    fun syncReadChats(context: Context) {
        val sessionManager = SessionManager(context)
        val map = sessionManager.getReadChatMessagesMap()
        if (map.isNotEmpty()) {
            readChatMessagesMap.putAll(map)
        }
    }

    /**
     * Saves the read marker to the session first, then to memory, then removes the order from the
     * current unread set without a reload. When there is no Success state, it only saves the
     * marker.
     */
    fun markChatAsRead(orderId: String, lastChatId: String, context: Context) {
        val sm = SessionManager(context)
        val map = sm.getReadChatMessagesMap().toMutableMap()
        map[orderId] = lastChatId
        sm.saveReadChatMessagesMap(map)
        
        readChatMessagesMap[orderId] = lastChatId
        val success = _dashboardState.value as? DashboardState.Success ?: return
        
        val updatedUnread = success.unreadChatOrderIds.toMutableSet()
        updatedUnread.remove(orderId)
        
        _dashboardState.value = success.copy(unreadChatOrderIds = updatedUnread)
    }

    fun addStaff(tenantId: String, token: String, request: UserRegistrationRequest) {
        viewModelScope.launch {
            addStaffTask(token, request, tenantId)
        }
    }

    fun updateStaff(tenantId: String, token: String, userId: String, updates: Map<String, Any>) {
        viewModelScope.launch {
            updateStaffTask(token, userId, updates, tenantId)
        }
    }

    fun deleteStaff(tenantId: String, token: String, userId: String) {
        viewModelScope.launch {
            deleteStaffMember(token, userId, tenantId)
        }
    }

    /**
     * onComplete defaults to a no-op, so callers that do not need the result can leave it out.
     */
    fun changePassword(tenantId: String, token: String, userId: String, newPassword: String, onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            ChangePasswordWork(token, userId, newPassword, this@TenantViewModel, onComplete)()
        }
    }

    fun addCourierTopupRequest(tenantId: String, token: String, request: DeliveryTopupRequest) {
        viewModelScope.launch {
            addCourierTopupRequestTask(token, request, tenantId)
        }
    }

    /**
     * Starts its own coroutine even when called from inside one. An image path starting with "/"
     * is treated as a local file and uploaded. If the upload fails, the local path is sent
     * unchanged. A product without an id returns silently, without a toast.
     */
    fun updateProductTask(token: String, product: Product, tenantId: String) {
        viewModelScope.launch {
            try {
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

                var finalProduct = product
                val localImgUrl = product.imageUrl
                // A local file path is uploaded first and replaced by the returned URL
                if (localImgUrl != null && localImgUrl.startsWith("/")) {
                    val cloudUrl = uploadLocalProductImage(tenantId, localImgUrl)
                    if (cloudUrl != null) {
                        finalProduct = product.copy(imageUrl = cloudUrl)
                    }
                }

                val productId = product.id ?: return@launch
                // The response is not inspected, so the success toast follows any call that does
                // not throw.
                ApiClient.instance.updateProduct(productId, bearerToken, finalProduct)
                _toastEvent.emit("Produk berhasil diperbarui!")
                loadDashboard(tenantId, token)
            } catch (e: Exception) {
                _toastEvent.emit("Gagal memperbarui produk: Koneksi gagal.")
            }
        }
    }

    /**
     * Unlike the product and tenant tasks, this one checks the response error and includes its
     * text in the toast. It reloads the dashboard only on success.
     */
    fun updateStaffTask(token: String, userId: String, updates: Map<String, Any>, tenantId: String) {
        viewModelScope.launch {
            try {
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
                val response = ApiClient.instance.updateUser(userId, bearerToken, updates)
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

    /**
     * A logo_url starting with "/" is uploaded first, and the original path is kept if the upload
     * fails. After that, a true value becomes 1 and a false value becomes 0, and all other values
     * pass through unchanged. The response is not inspected.
     */
    fun updateTenantTask(token: String, updates: Map<String, Any>, tenantId: String) {
        viewModelScope.launch {
            try {
                val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"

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
