/*
 * Models the dashboard screen as one of three states: Loading with no data, Success holding a full
 * snapshot of figures and lists, or Error holding only a message.
 */
package com.elvero.app.ui.viewmodels

import com.elvero.app.data.models.Customer
import com.elvero.app.data.models.DeliveryTopupRequest
import com.elvero.app.data.models.DeliveryTransaction
import com.elvero.app.data.models.Order
import com.elvero.app.data.models.Product
import com.elvero.app.data.models.ProductCategory
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.SupportContact
import com.elvero.app.data.models.Tenant
import com.elvero.app.data.models.TenantPaymentMethod
import com.elvero.app.data.models.UserData

sealed class DashboardState {
    object Loading : DashboardState()
    /**
     * Only the first seven fields are required; every later one defaults to an empty list, an
     * empty set, a null tenant or false, so a minimal Success needs just the totals and the order,
     * product and customer lists. As a data class, equality compares every field, and lists by
     * content.
     */
    data class Success(
        val revenue: Double,
        val kasbon: Double,
        val newOrdersCount: Int,
        val totalProducts: Int,
        val allOrders: List<Order>,
        val allProducts: List<Product>,
        val allCustomers: List<Customer>,
        val allCategories: List<ProductCategory> = emptyList(),
        val allPaymentMethods: List<TenantPaymentMethod> = emptyList(),
        val allSubscriptionRequests: List<SubscriptionRequest> = emptyList(),
        val allAdminPaymentMethods: List<TenantPaymentMethod> = emptyList(),
        val allPackages: List<SubscriptionPackage> = emptyList(),
        val allSupports: List<SupportContact> = emptyList(),
        val unreadChatOrderIds: Set<String> = emptySet(),
        val tenant: Tenant? = null,
        val allStaff: List<UserData> = emptyList(),
        val allCourierTopups: List<DeliveryTopupRequest> = emptyList(),
        val allDeliveryTransactions: List<DeliveryTransaction> = emptyList(),
        val isOffline: Boolean = false
    ) : DashboardState()
    /**
     * Carries only a message, so no dashboard data is kept in this state.
     */
    data class Error(val message: String) : DashboardState()
}
