package com.elvero.app.ui.screens

/** Default content type for lazy list items: always null. */
object SubscriptionItemNullKey : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
