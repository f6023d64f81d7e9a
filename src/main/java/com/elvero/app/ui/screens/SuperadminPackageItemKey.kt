/*
 * Turns a per-item key function into a per-index lookup over items.
 */
package com.elvero.app.ui.screens

internal class SuperadminPackageItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
