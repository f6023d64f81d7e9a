package com.elvero.app.ui.screens

/** Resolves the lazy list content type for the item at the given index. */
class SubscriptionItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val requests: List<*>) : (Int) -> Any? {
    /**
     * Index must lie within requests; the content type comes from that element alone.
     */
    override fun invoke(index: Int): Any? {
        return contentType(requests[index])
    }
}
