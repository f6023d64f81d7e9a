/*
 * Creates an order through the API. If the call throws while the dashboard shows an offline
 * Success state, it queues the order in session storage instead. Both paths hand an order to
 * onSuccess: the server's parsed copy or the locally tagged copy. The view model's toast flow and
 * dashboard state are shared with its other work classes.
 */
package com.elvero.app.ui.viewmodels

import android.app.Application
import com.elvero.app.data.SessionManager
import com.elvero.app.data.api.ApiClient
import com.elvero.app.data.models.Order

internal class CreateOrderWork(
    private val token: String,
    private val order: Order,
    private val viewModel: TenantViewModel,
    private val onSuccess: (Order) -> Unit
) {
    suspend operator fun invoke() {
        try {
            val bearerToken = if (token.startsWith("Bearer ")) token else "Bearer $token"
            val response = ApiClient.instance.addOrder(bearerToken, order)
            if (response.error == null) {
                // When parseObject yields null, the submitted order is used instead, so onSuccess
                // always receives a value.
                val createdOrder = viewModel.parseObject(response.data, Order::class.java) ?: order
                viewModel._toastEvent.emit("Pesanan berhasil dibuat!")
                onSuccess(createdOrder)
                viewModel.loadDashboard(order.tenantId, bearerToken)
            } else {
                viewModel._toastEvent.emit("Gagal membuat pesanan: ${response.error}")
            }
        } catch (e: Exception) {
            val currentState = viewModel._dashboardState.value
            // Queueing happens only on a Success state with the offline flag set. Any other state
            // gets the plain failure toast.
            val isOffline = (currentState as? DashboardState.Success)?.isOffline == true
            if (isOffline) {
                // Queue the order locally so it can be synced once back online
                val sessionManager = SessionManager(viewModel.getApplication<Application>())
                val currentOffline = sessionManager.getOfflineOrders()
                val list = mutableListOf<Order>()
                if (currentOffline != null) {
                    try {
                        val type = OrderListTypeToken().type
                        // If parsing fails, the list stays empty, and the save below replaces the
                        // stored queue with just the new order.
                        list.addAll(viewModel.gson.fromJson<List<Order>>(currentOffline, type))
                    } catch (parseError: Exception) {
                        // Unreadable stored orders are skipped
                    }
                }
                // The id comes from the current time in milliseconds, so two orders queued in the
                // same millisecond share an id.
                val offlineOrder = order.copy(id = "offline_${System.currentTimeMillis()}")
                list.add(offlineOrder)
                sessionManager.saveOfflineOrders(viewModel.gson.toJson(list))
                viewModel._toastEvent.emit("Tersimpan offline. Akan disinkronkan saat online.")
                onSuccess(offlineOrder)
                val currState = viewModel._dashboardState.value
                if (currState is DashboardState.Success) {
                    // Prepends the queued order so it appears first without reloading the
                    // dashboard.
                    viewModel._dashboardState.value = currState.copy(
                        allOrders = listOf(offlineOrder) + currState.allOrders
                    )
                }
            } else {
                viewModel._toastEvent.emit("Gagal membuat pesanan: Koneksi gagal.")
            }
        }
    }
}
