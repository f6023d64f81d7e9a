/*
 * When invoked with no arguments, calls updateOrder once for each order in the group with status
 * set to paid, then shows a progress toast.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.elvero.app.ui.viewmodels.TenantViewModel

internal class MarkGroupPaidAction(val group: KasbonGroup, val context: Context, val viewModel: TenantViewModel, val tenantId: String, val token: String) : () -> Unit {
        override fun invoke() {
            group.orders.forEach { order ->
                viewModel.updateOrder(tenantId, token, order.id, mapOf("status" to "paid"))
            }
            // The toast runs once after the loop, so an empty group still shows it.
            Toast.makeText(context, "Proses melunasi...", Toast.LENGTH_SHORT).show()
        }
    }
