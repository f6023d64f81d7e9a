package com.elvero.app.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Key of the item at index; out-of-range indexes throw from List.get.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
