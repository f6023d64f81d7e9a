/*
 * Immutable snapshot of state for the screen. Every field has a default, so SuperadminUiState() is
 * an empty, not-loading starting value. As a data class, copy() can change one field while keeping
 * the rest.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.DeliveryTopupRequest
import com.elvero.app.data.models.Order
import com.elvero.app.data.models.SubscriptionPackage
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.Tenant
import com.elvero.app.data.models.TenantPaymentMethod
import com.elvero.app.data.models.UserData

data class SuperadminUiState(
    val isLoading: Boolean = false,
    val tenants: List<Tenant> = emptyList(),
    val subscriptionRequests: List<SubscriptionRequest> = emptyList(),
    val deliveryTopupRequests: List<DeliveryTopupRequest> = emptyList(),
    val packages: List<SubscriptionPackage> = emptyList(),
    val masterPaymentMethods: List<TenantPaymentMethod> = emptyList(),
    val users: List<UserData> = emptyList(),
    val allOrders: List<Order> = emptyList(),
    val errorMessage: String? = null
)
