/*
 * Wraps a top-up request and an approve callback into a no-argument function that hands the whole
 * request on.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.DeliveryTopupRequest

internal class ApproveTopupAction(private val onApproveTopup: (DeliveryTopupRequest) -> Unit, private val req: DeliveryTopupRequest) : () -> Unit {
    override fun invoke() {
        onApproveTopup(req)
    }
}
