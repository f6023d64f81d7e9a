/*
 * Binds a top-up request to a callback that receives its payment proof URL, which may be null.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.DeliveryTopupRequest

internal class ShowProofImageAction(private val onShowProofImage: (String?) -> Unit, private val req: DeliveryTopupRequest) : () -> Unit {
    override fun invoke() {
        onShowProofImage(req.paymentProofUrl)
    }
}
