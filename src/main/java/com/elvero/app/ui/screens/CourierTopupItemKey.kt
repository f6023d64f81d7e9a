/*
 * Derives each index's key by passing the index and its list item to the given key function.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.DeliveryTopupRequest

class CourierTopupItemKey(
    private val key: (index: Int, item: DeliveryTopupRequest) -> Any,
    private val items: List<DeliveryTopupRequest>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
