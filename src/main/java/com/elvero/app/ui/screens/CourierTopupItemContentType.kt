/*
 * Maps each list index to a null content type; an out-of-range index throws.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.DeliveryTopupRequest

class CourierTopupItemContentType(
    private val items: List<DeliveryTopupRequest>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
