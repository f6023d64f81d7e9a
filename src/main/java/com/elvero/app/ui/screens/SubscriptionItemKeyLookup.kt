package com.elvero.app.ui.screens

/** Resolves the lazy list key for the item at the given index. */
class SubscriptionItemKeyLookup(private val key: (Any?) -> Any?, private val requests: List<*>) : (Int) -> Any? {
    /**
     * Index must lie within requests; the key comes from that element alone.
     */
    override fun invoke(index: Int): Any? {
        return key(requests[index])
    }
}
