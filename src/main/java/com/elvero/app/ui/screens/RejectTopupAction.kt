/*
 * Binds a top-up request to a reject callback that receives only the request id.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.DeliveryTopupRequest

internal class RejectTopupAction(private val onRejectTopup: (String) -> Unit, private val req: DeliveryTopupRequest) : () -> Unit {
    override fun invoke() {
        // A null id is passed on as an empty string.
        onRejectTopup(req.id ?: "")
    }
}
