/*
 * Adapts a per-item content-type function to an index lookup into items.
 */
package com.elvero.app.ui.screens

internal class SuperadminPackageItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
