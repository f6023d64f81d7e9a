/*
 * Maps every item, including null, to a null key.
 */
package com.elvero.app.ui.screens

internal object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? { return null }
}
