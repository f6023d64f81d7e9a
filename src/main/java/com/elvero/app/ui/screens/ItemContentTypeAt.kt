package com.elvero.app.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type of the item at index; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
